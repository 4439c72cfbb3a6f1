/*
 * Gathers app and device details once into a DeviceInfo for analytics: the app label, package
 * name, SDK version string, the secure Android ID, model, captioning and touch-exploration state,
 * and a comma-separated list of media codec names. Every value is read at creation time, so
 * settings changed later are not reflected in the returned object.
 */
package com.longtailvideo.jwplayer.vr.analytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.CaptioningManager;

import com.longtailvideo.jwplayer.vr.utils.BuildInfoUtil;

public class DeviceInfoProvider {
    public static DeviceInfo createDeviceInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // A failed lookup is only logged; the label then falls back to Unknown.
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String name = "Unknown";
        if (applicationInfo != null){
            name = pm.getApplicationLabel(applicationInfo).toString();
        }

        String bundleId = context.getPackageName();
        String sdk = BuildInfoUtil.getSdkVersionString(context);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceModel = Build.MODEL;
        boolean screenCaptioningEnabled = isCaptioningEnabled(context);
        boolean touchExplorationOn = isTouchExplorationOn(context);
        String codecList = getCodecNames();

        return new DeviceInfo(name, bundleId, sdk, deviceId, deviceModel, screenCaptioningEnabled, touchExplorationOn, codecList);
    }

    private static boolean isCaptioningEnabled(Context context) {
        // Reads the system-wide caption setting through CaptioningManager.
        CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.isEnabled();
    }

    private static boolean isTouchExplorationOn(Context context) {
        // Touch exploration is the accessibility mode in which touches are spoken rather than
        // acted on directly.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.isTouchExplorationEnabled();
    }

    private static String getCodecNames() {
        String codecNames;
        // Before Lollipop codecs are read one index at a time; from Lollipop the ALL_CODECS list
        // is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int numberOfCodecs = MediaCodecList.getCodecCount();
            MediaCodecInfo[] codecInfos = new MediaCodecInfo[numberOfCodecs];
            for (int i = 0; i < numberOfCodecs; i++) {
                codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
            codecNames = joinCodecNames(codecInfos);
        } else {
            codecNames = getCodecNamesApi21();
        }
        return codecNames;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String getCodecNamesApi21() {
        return joinCodecNames(new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos());
    }

    /**
     * Joins names with commas and no trailing separator, e.g. three codecs give a,b,c; an empty
     * array gives an empty string.
     */
    private static String joinCodecNames(MediaCodecInfo[] codecInfos) {
        String codecNames = "";
        for (int i = 0; i < codecInfos.length; i++) {
            MediaCodecInfo codecInfo = codecInfos[i];
            if (i != codecInfos.length - 1 ) {
                codecNames += codecInfo.getName() + ",";
            } else {
                codecNames += codecInfo.getName();
            }
        }
        return codecNames;
    }
}
