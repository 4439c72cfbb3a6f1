/*
 * Reports app analytics events as HTTPS GET requests to a fixed endpoint. initActionXSession asks
 * the server for a session and saves the X-Ax-Session response header in user prefs. Every other
 * log method builds its URL from getActionXParams, which returns null until that session key
 * exists. Events fired before the session is stored are therefore dropped without error. Each
 * request runs on its own new thread and is skipped when there is no network or
 * UIUtils.isKindleFire() is true. Exceptions are printed and never reach the caller.
 */
package com.calvabex.actionx;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ActionX {
	
	/**
	 * Called on App Start up to start ActionX Session
	 * @param activityContext
	 */
	public static void initActionXSession(final Context activityContext) {
		try {
			// If this resource is empty no session is ever requested, so the session key stays
			// unset and every later event is dropped in getActionXParams.
			String token =activityContext.getResources().getString(R.string.actionXToken);
			if(!TextUtils.isEmpty(token))
			{
				String request = "https://data.actnx.com/v2d?tok=" + token;
				// Passing true makes the worker thread read and store the session header instead
				// of only logging success.
				sendHttpRequestForActionXAPIs(activityContext, request, true);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * Start App Session
	 * @param activityContext
	 */
	public static void startAppSession(Context activityContext) {
		try {
			// Only spaces are escaped, e.g. a model of "Pixel 4a" is sent as "Pixel%204a"; other
			// characters go in unchanged.
			String deviceModelName = android.os.Build.MODEL.replace(" ", "%20");
			String request =  getActionXParams(activityContext);
			// Null means no stored session yet (or building the base URL failed), so the event is
			// skipped.
			if(request == null || request.length() == 0)
				return;
			// The base URL ends with "&a=" plus the app title, so the event name is glued onto
			// that value, e.g. "...&a=Daily%20News:appActive&t=dm:s:Pixel%204a&t=os:s:13".
			request += ":appActive" + "&t=dm:s:" + deviceModelName + "&t=os:s:" + android.os.Build.VERSION.RELEASE;
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * End App Session
	 * @param activityContext
	 */
	public static void endAppSession(Context activityContext) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			request += ":appInactive";
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Log App Install
	 * @param activityContext
	 */
	public static void logAppInstall(Context activityContext) {
		try {
			String deviceModelName = android.os.Build.MODEL.replace(" ", "%20");
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			request += ":appInstall" + "&t=dm:s:" + deviceModelName + "&t=os:s:" + android.os.Build.VERSION.RELEASE;
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Log Subscription
	 * @param activityContext
	 */
	public static void logAppSubscription(Context activityContext) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			request += ":signupStarted";
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Log Subscription Success
	 * @param activityContext
	 * @param subscriptionValue
	 */
	public static void logMonthlySubscriptionSuccess(Context activityContext, String subscriptionValue) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			// subscriptionValue is appended as given, without URL encoding.
			request += ":signupM" + "&m=" + subscriptionValue;
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Log Subscription Success
	 * @param activityContext
	 * @param subscriptionValue
	 */
	public static void logYearlySubscriptionSuccess(Context activityContext, String subscriptionValue) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			request += ":signupY" + "&m=" + subscriptionValue;
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Log Customer login
	 * @param activityContext
	 * @param customerId
	 */
	public static void logCustomerLogin(Context activityContext, String customerId) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			// URLEncoder.encode throws on a null customerId, and the catch below means nothing is
			// sent.
			request += ":login" + "&i=u:" + URLEncoder.encode(customerId, "UTF-8");
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Log Article View
	 * @param activityContext
	 * @param section
	 */
	public static void logReadArticle(Context activityContext, String section) {
		try {
			String request =  getActionXParams(activityContext);
			if(request == null || request.length() == 0)
				return;
			// A null section throws inside the try, so nothing is sent. Spaces are sent as %20.
			request += ":v" + "&t=interests:s:" + URLEncoder.encode(section, "UTF-8").replace("+", "%20");
			sendHttpRequestForActionXAPIs(activityContext, request, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null when no session key is stored or when anything throws, e.g. a null paper name
	 * failing at trim(). Otherwise it returns the token, the device's ANDROID_ID, the session key
	 * and the app title as query parameters, with the title last so callers can append an event
	 * name.
	 */
	public static String getActionXParams(Context activityContext) {
		String actionXSessionBaseUrl = null;
		try {
			String actionXSessionKey = new ConfigPrefs.UserPrefs(activityContext).getActionXSession();
			if(!TextUtils.isEmpty(actionXSessionKey)) {
				String appTitle = new ConfigPrefs.AppPrefs(activityContext).getPaperName();
				// Leading and trailing blanks are removed and inner spaces become %20, matching
				// how the device model is escaped.
				appTitle = appTitle.trim().replaceAll(" ", "%20");
				actionXSessionBaseUrl = "https://data.actnx.com/v2d?tok=" + activityContext.getResources().getString(R.string.actionXToken) + "&i=a:"
						+ Settings.Secure.getString(activityContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "&s="
						+ new ConfigPrefs.UserPrefs(activityContext).getActionXSession() + "&a=" + appTitle;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return actionXSessionBaseUrl;
		
	}
	
	/**
	 * Starts a new thread per call with no ordering between calls. For example, startAppSession
	 * fired right after initActionXSession finds no session yet and is dropped.
	 */
	private static void sendHttpRequestForActionXAPIs(final Context context, final String serverUrl, final boolean isSession) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				// The network check runs on the worker thread, so a request skipped here fails
				// silently.
				if ((!NetworkHelper.isNetworkConnected(context, false)) || UIUtils.isKindleFire())
					return;
				try { 
					URL url = new URL(serverUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.connect();
					// Any status other than 200 is ignored, leaving the stored session unchanged.
					if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						if(!isSession){
							Utils.log("Request Susccess");
						}else {
							/*read the header value of X-Ax-Session*/
							String actionXSession = connection.getHeaderField("X-Ax-Session");
							// If the header is missing, Log.d gets a null message and throws; the
							// empty catch swallows this, so no session is saved.
							try{
								Log.d("ActionX token::", actionXSession);
								new ConfigPrefs.UserPrefs(context).setActionXSession(actionXSession);
							}catch(Exception e){
								
							}
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				finally{
					// Runs on success and failure alike, releasing the connection opened above.
					if (connection != null) connection.disconnect();		
				}
			}
		}).start();
	}
}
