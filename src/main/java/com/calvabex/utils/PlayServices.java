/*
 * Checks whether Google Play services can be used on the device, asking GoogleApiAvailability
 * afresh on each call. available is true only for ConnectionResult.SUCCESS, and errorString puts
 * the raw status code into its message.
 */
package com.calvabex.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices {

	public static boolean available(Context context) {
		return status(context) == ConnectionResult.SUCCESS;
	}

	public static String errorString(Context context) {
		return "Google Play services unavailable (status " + status(context) + ")";
	}

	private static int status(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
