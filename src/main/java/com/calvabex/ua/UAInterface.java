/*
 * Wraps Urban Airship push setup and settings behind static methods. startUp must run first. It
 * reads the GCM sender, app key and secret, and production flag from resources, then configures
 * the library for the GCM transport only. In the library's ready callback it installs a
 * notification factory with the app icons, enables user notifications, sets pushReady and signals
 * PushNotificationData. Until that callback has run, the setters and the sound and vibration
 * getters throw RuntimeException. The analytics methods do nothing.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.PlayServices;

import java.util.Set;

public class UAInterface {
	/**
	 * Guards against a second startUp. It is set before the resource check, so missing keys also
	 * stop later attempts.
	 */
	private static boolean initialized = false;
	/**
	 * Set only inside the asynchronous ready callback, so it can stay false for a while after
	 * startUp returns.
	 */
	private static boolean pushReady = false;
	private static Application mContext;
	
	public static void setPushEnabled(boolean enable) {
		if (pushReady)
			UAirship.shared().getPushManager().setPushEnabled(enable);
		else
			throw new RuntimeException("Called before initialized");
	}

	public static boolean isEnablePush() {
		return UAirship.shared().getPushManager().isPushEnabled();
	}

	public static void setTags(Set<String> tags) {
		if (pushReady)
			UAirship.shared().getPushManager().setTags(tags);
		else
			throw new RuntimeException("Called before initialized");
	}

	public static boolean isEnableSound() {
		if (pushReady) {
			return UAirship.shared().getPushManager().isSoundEnabled();
		} else {
			throw new RuntimeException("Called before initialized");
		}
	}

	public static boolean isEnableVibration() {
		if (pushReady)
			return UAirship.shared().getPushManager().isVibrateEnabled();
		else
			throw new RuntimeException("Called before initialized");		
	}

	public static void enableSound(boolean flag) {
		if (pushReady)
			UAirship.shared().getPushManager().setSoundEnabled(flag);
		else
			throw new RuntimeException("Called before initialized");
	}

	public static void enableVibration(boolean flag) {
		if (pushReady)
			UAirship.shared().getPushManager().setVibrateEnabled(flag);
		else
			throw new RuntimeException("Called before initialized");
	}

	public static void startAnalytics(Activity mActivity) {
	}

	public static void stopAnalytics(Activity mActivity) {
	}

	public static void startUp(Application context) {
		// When Play Services are unavailable, initialized stays false, so a later call can try
		// again.
		if (!initialized && PlayServices.available(context)) {
			initialized = true;
			mContext = context;
			
			String gcmSender = mContext.getResources().getString(R.string.gcmSender);
			String appKey = mContext.getResources().getString(R.string.uaAppKey);
			String appSecret = mContext.getResources().getString(R.string.uaAppSecret);
			boolean inProduction = mContext.getResources().getBoolean(R.bool.inProduction);
			
			if (gcmSender == null || gcmSender.length() == 0 || appKey == null
					|| appKey.length() == 0 || appSecret == null || appSecret.length() == 0) {
				// Any empty value ends setup without calling takeOff. pushReady then stays false
				// and the guarded methods keep throwing.
				return;// TODO: Add log statement, push will not work
			}
						
			try {
	        	AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();

	        	builder.setGcmSender(gcmSender);
	        	builder.setAllowedTransports(new String[]{"GCM"});
	        	
				builder.setInProduction(inProduction);
				builder.setAutoLaunchApplication(true);
				builder.setAnalyticsEnabled(true);
				// The single key and secret pair from resources goes into either the production or
				// the development slot, chosen by the inProduction resource.
				if (inProduction) {
					builder.setProductionAppKey(appKey);
					builder.setProductionAppSecret(appSecret);
				} else {
					builder.setDevelopmentAppKey(appKey);
					builder.setDevelopmentAppSecret(appSecret);
				}
				AirshipConfigOptions options = builder.build();
				
				// Create the notification factory using the resource IDs of the custom notification icons
				final DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(mContext);
				notificationFactory.setLargeIcon(R.drawable.app_icon);
				notificationFactory.setSmallIconId(R.drawable.ic_stat_name);
				UAirship.takeOff(mContext, options, new UAirship.OnReadyCallback() {
					public void onAirshipReady(UAirship airship) {
							// Apply the custom notification config
							airship.getPushManager().setNotificationFactory(notificationFactory);
							airship.getPushManager().setUserNotificationsEnabled(true);
							pushReady = true;
							// Readiness is signalled only once the library has finished taking
							// off, not when startUp returns.
							PushNotificationData.setReady();
					}
				});					
			} catch (Exception e) {
				// TODO: log something here
				e.printStackTrace();
			}
		}
	}
}
