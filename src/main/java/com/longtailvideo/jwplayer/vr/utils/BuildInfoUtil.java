package com.longtailvideo.jwplayer.vr.utils;

import android.content.Context;
import android.content.res.Resources;

import com.longtailvideo.jwplayer.vr.R;

/**
 * Provides low level build info utility functions
 */
public class BuildInfoUtil {

    /**
     * Get build number from the sdk_build_number string resource
     *
     * @return the build number parsed as an integer
     */
    public static int getBuildNumber(Resources resources) {
        // Throws NumberFormatException if the resource is not a plain integer string.
        return Integer.parseInt(resources.getString(R.string.sdk_build_number));
    }

    /**
     * Get SDK version string with build info
     *
     * @return General purpose string containing SDK version number with appended Build Number
     */
    public static String getSdkVersionString(Context context) {
        Resources resources = context.getResources();
        String versionString = resources.getString(R.string.sdk_version);

        int build = getBuildNumber(resources);

        // Example: version "2.1.0" and build resource "007" give "2.1.0+7"; leading zeros are lost
        // in parsing.
        versionString += "+" +  build;
        return versionString;
    }
}
