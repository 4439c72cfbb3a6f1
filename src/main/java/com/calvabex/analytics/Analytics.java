package com.calvabex.analytics;

import android.app.Activity;

/**
 * The app's analytics calls, sent on to Webtrends ({@link WebTrends}). Webtrends is configured
 * once, by the first activity that starts tracking.
 */
public class Analytics {

    private static boolean isConfigured = false;

    public static void startTracking(Activity activity) {
        if (!isConfigured) {
            isConfigured = true;
            WebTrends.configureWebTrends(activity);
        }
    }

    /**
     * Webtrends keeps no per-activity session, so there is nothing to stop.
     */
    public static void stopTracking(Activity activity) {
    }

    public static void logPageView(String pageName) {
        WebTrends.logPageView(pageName);
    }

    /**
     * Webtrends events take a category and a URL: the action joins the category, for example
     * "Article Viewed/Selection", and the label (mostly the story URL) goes as the URL.
     */
    public static void logEvent(String category, String action, String label) {
        WebTrends.logEvent(category + "/" + action, label);
    }

    public static void logSocialEvent(String network, String url) {
        WebTrends.logEvent(network, url);
    }

    public static void onSearchEvent(String category, String url, String searchTerm) {
        WebTrends.onSearchEvent(category, url, searchTerm);
    }

    public static void logMediaEvent(String category, String title, String mediaUrl, String mediaTitle, String mediaLength, String eventType) {
        WebTrends.logMediaEvent(category, title, mediaUrl, mediaTitle, mediaLength, eventType);
    }

    public static void onAdImpressionEvent(String title, String url) {
        WebTrends.logOnAdImpressionEvent(title, url);
    }
}
