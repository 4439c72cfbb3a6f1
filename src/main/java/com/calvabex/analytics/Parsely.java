package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.parsely.parselyandroid.ParselyTracker;
import com.calvabex.mflib_common.R;

/**
 * Hosts static methods which are used to configure parsely analytics service
 * </p>
 * Implementation procedure:</br>
 * Call {@link #startTracking(Context)} at initial activity
 * Call {@link #stopTracking(Context)} to flush pending parsely tasks
 * Call {@link #trackPageView(Context, String)} to track page views
 */

public class Parsely {

    /**
     * Should be called initially in the onCreate() method of initial activity
     * </p>
     * Initializes parsely tracking for PageViews
     */
    public static void startTracking(Context context) {
        // Does nothing when parselyApiKey is empty, so apps without Parsely can call every method
        // here unconditionally.
        if (isParselyConfigured(context)) {
            String parselyApiKey = context.getString(R.string.parselyApiKey);
            // Creates the shared tracker with the key. The no-argument sharedInstance() calls
            // below depend on this having run first.
            ParselyTracker.sharedInstance(parselyApiKey, context);
        }
    }

    /**
     * Should be called in the onDestroy() method of the initial activity to make sure that
     * all pending Parsely tasks are executed before the app closes.
     */
    public static void stopTracking(Context context) {
        if (isParselyConfigured(context)) {
            ParselyTracker.sharedInstance().flush();
        }
    }

    /**
     * Call this method to track all page views.
     */
    public static void trackPageView(Context context, String pageViewUrl) {
        if (isParselyConfigured(context)) {
            // Only the key is rechecked here, not whether startTracking ran, so startTracking must
            // come first.
            ParselyTracker.sharedInstance().trackURL(pageViewUrl);
        }
    }

    /**
     * Check if Parsely is configured based on the value of 'parselyApiKey' string resource.
     *
     * @param context Context of Activity
     * @return true if analytics_parsely is configured, false otherwise.
     */
    public static boolean isParselyConfigured(Context context) {
        String parselyApiKey = context.getString(R.string.parselyApiKey);
        // A null or empty resource value both count as not configured.
        return !TextUtils.isEmpty(parselyApiKey);
    }
}
