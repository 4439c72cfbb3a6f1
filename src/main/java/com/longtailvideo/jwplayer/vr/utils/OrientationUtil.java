/*
 * Converts the display's rotation and current pixel size into an ActivityInfo screen orientation
 * constant, and classifies such a constant as landscape or not. Comparing width and height with
 * the rotation lets getDeviceOrientation handle both devices whose natural orientation is portrait
 * and devices whose natural orientation is landscape.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;

public class OrientationUtil {

    /**
     * Returns the ActivityInfo screen orientation for the current display rotation, taking into
     * account whether the display is currently taller than wide for that rotation.
     *
     * @param activity activity with orientation
     * @return Device orientation
     */
    public static int getDeviceOrientation(Activity activity) {
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Rotation is measured from the device's natural orientation, so the same value means
        // portrait on one device and landscape on another.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // True when the display is taller than wide at 0 or 180 degrees, or wider than tall at 90
        // or 270, meaning the natural orientation is portrait. Example: a 1080x1920 phone at
        // ROTATION_90 reports 1920x1080, width exceeds height, and the first switch returns
        // SCREEN_ORIENTATION_LANDSCAPE. A square display fails both tests and falls to the else
        // branch.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && width > height)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // Natural orientation is landscape here. Example: a 1920x1200 tablet at ROTATION_0
            // gives SCREEN_ORIENTATION_LANDSCAPE, at ROTATION_90 gives
            // SCREEN_ORIENTATION_PORTRAIT, and at ROTATION_270 gives
            // SCREEN_ORIENTATION_REVERSE_PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return currentOrientation;
    }

    /**
     * Returns whether the given orientation is landscape or not
     *
     * @param orientation orientation to check, valid values are SCREEN_ORIENTATION_LANDSCAPE (0),
     *                    SCREEN_ORIENTATION_REVERSE_LANDSCAPE (8), SCREEN_ORIENTATION_PORTRAIT (1)
     *                    and SCREEN_ORIENTATION_REVERSE_PORTRAIT (9)
     * @return 1 if the given value is SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_REVERSE_LANDSCAPE, otherwise 0
     */
    public static int isLandscapeOrientation(int orientation) {
        // Only the four orientations getDeviceOrientation can return are accepted; any other
        // value, such as SCREEN_ORIENTATION_UNSPECIFIED, throws IllegalArgumentException.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
        } else {
            throw new IllegalArgumentException("Invalid orientation supplied: " + orientation);
        }

        // Answers with the int 1 or 0 rather than a boolean: the two landscape constants give 1
        // and the two portrait constants give 0.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return 1;
            default:
                return 0;
        }
    }
}
