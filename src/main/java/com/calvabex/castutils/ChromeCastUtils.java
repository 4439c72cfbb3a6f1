/*
 * Wraps the Google Cast framework behind static helpers. isChromeCastConfigured is true only when
 * the useChromeCast boolean resource is set and PlayServices reports availability. Every listener
 * method checks it first, so a disabled app never touches CastContext. Each of these methods
 * catches and prints its own exceptions, so callers never see a failure. Add and remove calls
 * should be given the same listener instance.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.PlayServices;

public class ChromeCastUtils {

	/**
	 * Finds media_route_button in the activity's current layout, tints it through UIUtils and
	 * hands it to CastButtonFactory; returns null if any step throws, for example when the layout
	 * has no such view.
	 */
	public static MediaRouteButton setUpChromecastButton(Activity activity, boolean setApplicationPrimaryColor) {

		MediaRouteButton mediaRouteButton = null;
		try {
			mediaRouteButton = (MediaRouteButton) activity.findViewById(R.id.media_route_button);
			UIUtils.setAppColor(activity, mediaRouteButton, setApplicationPrimaryColor);
			CastButtonFactory.setUpMediaRouteButton(activity, mediaRouteButton);
		} catch (Exception e) {
			e.printStackTrace();
			mediaRouteButton = null;
		}
		return mediaRouteButton;
	}

	public static boolean isChromeCastConfigured(Context context){

		// The resource is checked first, so PlayServices.available is not called when casting is
		// switched off.
		boolean isChromeCastConfigured = context.getResources().getBoolean(R.bool.useChromeCast) && PlayServices.available(context);
		return isChromeCastConfigured;
	}

	public static void setCastStateListener(Context context, CastStateListener castStateListener){

		try {
			if (isChromeCastConfigured(context))
				CastContext.getSharedInstance(context).addCastStateListener(castStateListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeCastStateListener(Context context, CastStateListener castStateListener){

		try {
			if (isChromeCastConfigured(context))
				CastContext.getSharedInstance(context).removeCastStateListener(castStateListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers with the SessionManager of the shared CastContext, which receives session start
	 * and end events rather than cast-state changes.
	 */
	public static void setSessionManagerListener(Context context, SessionManagerListener sessionManagerListener){

		try {
			if (isChromeCastConfigured(context))
				CastContext.getSharedInstance(context).getSessionManager().addSessionManagerListener(sessionManagerListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeSessionManagerListener(Context context, SessionManagerListener sessionManagerListener){

		try {
			if (isChromeCastConfigured(context))
				CastContext.getSharedInstance(context).getSessionManager().removeSessionManagerListener(sessionManagerListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
