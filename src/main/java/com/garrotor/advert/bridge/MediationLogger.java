package com.garrotor.advert.bridge;

import android.util.Log;

/**
 * Reports mediation set-up errors whatever the SDK's log level.
 */
public final class MediationLogger {

    public static void log(String title, String message) {
        Log.e("VerveMediation", title + " " + message);
    }
}
