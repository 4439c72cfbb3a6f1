// Stand-in for Urban Airship's UAirship (not served here): takeOff keeps the app context and reports ready at once.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;
    private static Context sContext;
    private final PushManager mPushManager = new PushManager();

    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        sContext = application.getApplicationContext();
        sShared = new UAirship();
        Log.i("UAirship", "takeOff app key " + options.appKey + ", production " + options.inProduction);
        callback.onAirshipReady(sShared);
    }

    public static UAirship shared() {
        if (sShared == null)
            throw new IllegalStateException("takeOff must be called first");
        return sShared;
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
