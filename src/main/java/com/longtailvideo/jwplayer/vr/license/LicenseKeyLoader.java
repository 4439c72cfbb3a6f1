/*
 * Finds the player license key: first the JW_LICENSE_KEY meta-data entry of the app, then the
 * first line of the app-private file jw_license.txt, and finally VrConstants.NO_URL.
 */
package com.longtailvideo.jwplayer.vr.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.longtailvideo.jwplayer.vr.VrConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicenseKeyLoader {

    public static String readLicenseKey(Context context) {
        String licenseKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null) {
                licenseKey = aBundle.getString("JW_LICENSE_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            // When the package cannot be found, the lookup ends here with null, skipping both the
            // file and the fallback.
            return null;
        }

        if (licenseKey == null) {
            // Try to read the license from file.
            try {
                FileInputStream fis = context.openFileInput("jw_license.txt");
                BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                // Only the first line is used; an empty file makes readLine return null, which
                // falls through to the fallback.
                licenseKey = r.readLine();
                r.close();
                fis.close();
            } catch (IOException e) {
                // No license found.
                Log.i("VrVideoSdk", "No license found.");
            }
        }

        // Reached when neither source gave a key, so on every path except the package-not-found
        // one callers get a non-null value.
        if (licenseKey == null) {
            licenseKey = VrConstants.NO_URL;
        }

        return licenseKey;
    }
}
