package com.calvabex.analytics;

import android.content.Context;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.calvabex.mflib_common.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts static methods which are used to configure web-trends
 * </p>
 * To implement WebTrends analytics:</br>
 * Call {@link #configureWebTrends(Context)} within first activity's onCreate()
 * Call {@link #logPageView(String)} at every page view</br>
 * Call {@link #onSearchEvent(String, String, String)} on user search
 * Call {@link #logEvent(String, String)} to log any other custom event
 * </p>
 * IMPORTANT: Set the isWebtrendsEnabled bool resource
 */

public class WebTrends {

    /**
     * Stays false until configureWebTrends reads the bool resource, so every logging call made
     * before configuration returns immediately.
     */
    private static boolean isWebtrendsEnabled = false;

    /**
     * Should be called initially in the onCreate() method of initial activity
     * </p>
     */
    public static void configureWebTrends(Context activityContext) {
        try {
            // Assigned before the early return, so a false resource value disables all logging. If
            // the lookup throws, the flag keeps its previous value.
            isWebtrendsEnabled = activityContext.getResources().getBoolean(R.bool.isWebtrendsEnabled);
            if (!isWebtrendsEnabled)
                return;

            // If ConfigureDC throws, the flag is already true, so later logging calls still reach
            // the data collector.
            WebtrendsConfigurator.ConfigureDC(activityContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called to log when a page view is wanted to track
     * </p>
     */
    public static void logPageView(String pageName) {

        if (!isWebtrendsEnabled)
            return;

        try {
            Map<String, String> customParams = new HashMap<String, String>();
            // The same fixed custom_key/custom_value pair is sent with every page view.
            customParams.put("custom_key", "custom_value");
            //Get a reference to the data collector by using the below method
            WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
            // For example, pageName "Home" is sent with the path "Home/ScreenView" and the title
            // "Home".
            wtEvent.onScreenView(pageName + "/ScreenView", pageName, "PageView", customParams, "Content");
        } catch (IllegalWebtrendsParameterValueException e) {
            // Rejected parameters go to the Webtrends log and other failures are printed. Neither
            // reaches the caller.
            WebtrendsDataCollector.getLog().e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Should be called on user search from list to store the count
     * </p>
     */
    public static void onSearchEvent(String category, String url, String searchTerm) {

        if (!isWebtrendsEnabled)
            return;

        try {
            Map<String, String> customParams = new HashMap<String, String>();
            //Any additional info about the event, for example: article ID
            customParams.put("searchurl", url);
            //Get a reference to the data collector by using the below method
            WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
            // For example, category "News" gives "News/SearchEvent" with the url under
            // "searchurl". The last argument is always null.
            wtEvent.onSearchEvent(category + "/SearchEvent", category, "Search", customParams, searchTerm, null);

        } catch (IllegalWebtrendsParameterValueException e) {
            WebtrendsDataCollector.getLog().e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log any other event
     * </p>
     */
    public static void logEvent(String category, String url) {

        if (!isWebtrendsEnabled)
            return;

        try {
            Map<String, String> customParams = new HashMap<String, String>();
            // For example, category "Sports" is sent as "Sports/event", with this url as its only
            // custom parameter.
            customParams.put("url", url);
            //Get a reference to the data collector by using the below method
            WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
            //Fire the event
            wtEvent.onCustomEvent(category + "/event", category, customParams);
        } catch (IllegalWebtrendsParameterValueException e) {
            WebtrendsDataCollector.getLog().e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log media events when video/audio is played
     */
    public static void logMediaEvent(String category, String title, String videoUrl, String mediaTitle, String mediaLength, String eventType) {

        if (!isWebtrendsEnabled)
            return;

        try {
            // The path is built from title, while the page title and page name both take category.
            // mediaLength goes in the streamName position, as the inline labels show.
            Map<String, String> customParams = new HashMap<String, String>();
            //Any additional info about the event, for example: media url
            customParams.put("mediaurl", videoUrl);
            //Get a reference to the data collector by using the below method
            WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
            //Fire the event
            wtEvent.onMediaEvent(title + "/MediaEvent"  /*dcsUri*/, category  /*pageTitle*/,
                    category  /*pageName*/, customParams  /*customParams*/, "Media"   /*contentGroup*/,
                    mediaTitle   /*mediaTitle*/, mediaLength  /*streamName*/, eventType  /*mediaEvent*/);
        } catch (IllegalWebtrendsParameterValueException e) {
            WebtrendsDataCollector.getLog().e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log an ad impression event
     */
    public static void logOnAdImpressionEvent(String title, String url) {

        if (!isWebtrendsEnabled)
            return;

        try {
            // The title is used for the path, the page name and the single-entry ad name array.
            // For example, "Banner" gives "Banner/AdEvent".
            Map<String, String> customParams = new HashMap<String, String>();
            //Any additional info about the event, for example: Ad ID
            customParams.put("url", url);
            //The Ad names. Pass non-null and valid String array.
            String[] adNames = new String[]{title};
            //Get a reference to the data collector by using the below method
            WebtrendsDataCollector wtEvent = WebtrendsDataCollector.getInstance();
            //Fire the event
            wtEvent.onAdImpressionEvent(title + "/AdEvent", title, "View",
                    customParams, adNames);
        } catch (IllegalWebtrendsParameterValueException e) {
            WebtrendsDataCollector.getLog().e(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
