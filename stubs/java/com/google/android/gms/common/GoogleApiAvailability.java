// Stand-in for Play services' GoogleApiAvailability (not served here): Play services are on the device, as on the
// phones the app runs on, unless a run takes them away (playServicesInstalled = false).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static boolean playServicesInstalled = true;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return playServicesInstalled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
