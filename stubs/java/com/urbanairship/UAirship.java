// Stand-in for Urban Airship's UAirship (not served here): takeOff reports ready at once; the app context is the running application's.
package com.urbanairship;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;
    private final PushManager mPushManager = new PushManager();

    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        sShared = new UAirship();
        Log.i("UAirship", "takeOff app key " + options.appKey + ", production " + options.inProduction);
        callback.onAirshipReady(sShared);
    }

    public static UAirship shared() {
        if (sShared == null)
            throw new IllegalStateException("takeOff must be called first");
        return sShared;
    }

    // Not kept from takeOff: Robolectric makes a new application for each test in one process.
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
