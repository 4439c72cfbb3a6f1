package com.calvabex.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Sends events and screen views to Google Analytics, to the publication's tracker and to the
 * rollup tracker, whose ids the config stores (google_analytics_key_android / _rollup); an empty
 * id sends nothing. Each hit carries the custom dimensions 1 section label (the current section
 * when none is given), 2 story URL and 3 search term.
 */
public class WhizGoogleAnalytics {

    private static final String[] TRACKER_KEYS = {"google_analytics_key_android", "google_analytics_key_rollup"};
    private static final int SECTION_DIMENSION = 1;
    private static final int STORY_URL_DIMENSION = 2;
    private static final int SEARCH_TERM_DIMENSION = 3;
    private static Context mContext = null;

    /**
     * Should be called in the onCreate() of the Application, before any hit.
     */
    public static void initCustomDimensions(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void logEvent(String category, String action, String label) {
        logEvent(category, action, label, null, null, null);
    }

    public static void logEvent(String category, String action, String label, String sectionLabel, String storyUrl, String searchTerm) {
        send(null, new HitBuilders.EventBuilder(category, action).setLabel(label), sectionLabel, storyUrl, searchTerm);
    }

    public static void logScreenView(String screenName, String sectionLabel, String storyUrl, String searchTerm) {
        send(screenName, new HitBuilders.ScreenViewBuilder(), sectionLabel, storyUrl, searchTerm);
    }

    /**
     * A share is sent as an event of category "Social", with the network as action and the URL as label.
     */
    public static void logSocialEvent(String network, String url, String sectionLabel, String searchTerm) {
        logEvent("Social", network, url, sectionLabel, url, searchTerm);
    }

    private static void send(String screenName, HitBuilders.HitBuilder<?> hit, String sectionLabel, String storyUrl, String searchTerm) {
        try {
            if (sectionLabel == null)
                sectionLabel = AnalyticsData.getSection();
            if (sectionLabel != null)
                hit.setCustomDimension(SECTION_DIMENSION, sectionLabel);
            if (storyUrl != null)
                hit.setCustomDimension(STORY_URL_DIMENSION, storyUrl);
            if (searchTerm != null)
                hit.setCustomDimension(SEARCH_TERM_DIMENSION, searchTerm);
            if (AnalyticsData.takeNewSession())
                hit.setNewSession();
            Map<String, String> params = hit.build();

            SharedPreferences prefs = mContext.getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);
            for (String key : TRACKER_KEYS) {
                String trackingId = prefs.getString(key, null);
                if (!TextUtils.isEmpty(trackingId)) {
                    Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(trackingId);
                    if (screenName != null)
                        tracker.setScreenName(screenName);
                    tracker.send(params);
                }
            }
        } catch (Exception e) {
            // Analytics never fails the caller.
            e.printStackTrace();
        }
    }
}
