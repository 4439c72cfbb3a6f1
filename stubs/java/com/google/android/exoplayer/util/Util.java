// Stand-in for ExoPlayer v1's Util (not served here): the two helpers its callers use.
package com.google.android.exoplayer.util;

import android.os.Build;

import java.util.Locale;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static String toLowerInvariant(String text) {
        return text.toLowerCase(Locale.US);
    }
}
