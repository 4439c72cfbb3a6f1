/*
 * Routes push calls to the back end that startUp picks once, and defers the two calls that need a
 * registered service. Until setReady runs, setPushEnabled and setTags only record the latest
 * request, which setReady then replays. The getters and the sound, vibration and analytics calls
 * go straight to the chosen back end whether or not it is ready.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;

import java.util.Set;

/**
 * The push service switch: each call goes to Urban Airship (UAInterface) when R.string.uaAppKey
 * is set, else to Whiz push (WhizInterface). Also holds the ready flag the
 * service sets; push enabling and tags asked for before that are applied by setReady.
 */
public class PushNotificationData {
	/**
	 * Volatile so isReady, which is not synchronized, sees the flag that setReady sets on another
	 * thread.
	 */
	private static volatile boolean ready = false;
	/**
	 * False until startUp runs, so any call made before that goes to WhizInterface.
	 */
	private static boolean useUrbanAirship = false;
	/**
	 * Null means nothing is pending; a later call before ready replaces an earlier one, so only
	 * the last enable choice and the last tag set are replayed.
	 */
	private static Boolean pendingEnable = null;
	private static Set<String> pendingTags = null;

	public static void startUp(Application application) {
		useUrbanAirship = !TextUtils.isEmpty(application.getString(R.string.uaAppKey));
		if (useUrbanAirship)
			UAInterface.startUp(application);
		else
			WhizInterface.startUp(application);
	}

	public static synchronized void setReady() {
		// Set before replaying so the calls below reach the back end instead of being stored as
		// pending again; the class lock is reentrant, so they do not block.
		ready = true;
		if (pendingEnable != null)
			setPushEnabled(pendingEnable);
		if (pendingTags != null)
			setTags(pendingTags);
		pendingEnable = null;
		pendingTags = null;
	}

	public static boolean isReady() {
		return ready;
	}

	public static synchronized void setPushEnabled(boolean enable) {
		if (!ready)
			pendingEnable = enable;
		else if (useUrbanAirship)
			UAInterface.setPushEnabled(enable);
		else
			WhizInterface.setPushEnabled(enable);
	}

	public static synchronized void setTags(Set<String> tags) {
		if (!ready)
			pendingTags = tags;
		else if (useUrbanAirship)
			UAInterface.setTags(tags);
		else
			WhizInterface.setTags(tags);
	}

	public static boolean isEnablePush() {
		return useUrbanAirship ? UAInterface.isEnablePush() : WhizInterface.isEnablePush();
	}

	public static boolean isEnableSound() {
		return useUrbanAirship ? UAInterface.isEnableSound() : WhizInterface.isEnableSound();
	}

	public static boolean isEnableVibration() {
		return useUrbanAirship ? UAInterface.isEnableVibration() : WhizInterface.isEnableVibration();
	}

	public static void enableSound(boolean flag) {
		if (useUrbanAirship)
			UAInterface.enableSound(flag);
		else
			WhizInterface.enableSound(flag);
	}

	public static void enableVibration(boolean flag) {
		if (useUrbanAirship)
			UAInterface.enableVibration(flag);
		else
			WhizInterface.enableVibration(flag);
	}

	public static void startAnalytics(Activity activity) {
		if (useUrbanAirship)
			UAInterface.startAnalytics(activity);
		else
			WhizInterface.startAnalytics(activity);
	}

	public static void stopAnalytics(Activity activity) {
		if (useUrbanAirship)
			UAInterface.stopAnalytics(activity);
		else
			WhizInterface.stopAnalytics(activity);
	}
}
