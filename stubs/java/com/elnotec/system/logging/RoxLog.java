// Stand-in for the ELNOTEC beacon SDK's RoxLog (not served here): logs unless muted.
package com.elnotec.system.logging;

import android.util.Log;

public class RoxLog {
    private static final String TAG = "ELNOTEC";
    public static boolean muteLogging;

    public static void debug(String message) {
        if (!muteLogging) Log.d(TAG, message);
    }

    public static void info(String message) {
        if (!muteLogging) Log.i(TAG, message);
    }

    public static void error(String message) {
        if (!muteLogging) Log.e(TAG, message);
    }

    public static void logException(String message, Exception e) {
        if (!muteLogging) Log.e(TAG, message, e);
    }
}
