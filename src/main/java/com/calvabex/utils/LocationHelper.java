package com.calvabex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Device location for ad targeting and crash reports, taken from Android's LocationManager.
 */
public class LocationHelper {
	private static Context mContext = null;

	public void buildGoogleApiClient(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The latest fix known to the app, or null before buildGoogleApiClient or without one.
	 */
	public static Location getLocation() {
		return mContext == null ? null : getLastKnownLocation(mContext);
	}

	/**
	 * The newest last-known fix of the enabled providers; null without one or without permission.
	 */
	public static Location getLastKnownLocation(Context context) {
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return best;
	}
}
