// Stand-in for the garrotor ad SDK's VerveLog (not served here): logs at or above the level VerveAdSDK sets.
package com.garrotor.advert;

import android.util.Log;

public final class VerveLog {
    static int level = Log.INFO;

    public static void log(String message) {
        print(Log.VERBOSE, message);
    }

    public static void debug(String message) {
        print(Log.DEBUG, message);
    }

    public static void info(String message) {
        print(Log.INFO, message);
    }

    public static void error(String message) {
        print(Log.ERROR, message);
    }

    private static void print(int priority, String message) {
        if (priority >= level) {
            Log.println(priority, "VerveSDK", message);
        }
    }
}
