// Stand-in for the Webtrends SDK's WebtrendsDataCollector (not served here): records and logs each event it is given.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebtrendsDataCollector {
    private static final String TAG = "Webtrends";

    public static class Logger {
        public void e(String message) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    private static final WebtrendsDataCollector sInstance = new WebtrendsDataCollector();
    private static final Logger sLog = new Logger();
    boolean configured;
    /** One line per event: its kind, its arguments and its custom parameters. */
    public final List<String> events = new ArrayList<>();

    public static WebtrendsDataCollector getInstance() {
        return sInstance;
    }

    public static Logger getLog() {
        return sLog;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void onScreenView(String dcsUri, String pageTitle, String eventType, Map<String, String> customParams,
                             String contentGroup) throws IllegalWebtrendsParameterValueException {
        record("ScreenView", customParams, dcsUri, pageTitle, eventType, contentGroup);
    }

    public void onSearchEvent(String dcsUri, String pageTitle, String eventType, Map<String, String> customParams,
                              String searchPhrase, String searchResult) throws IllegalWebtrendsParameterValueException {
        record("SearchEvent", customParams, dcsUri, pageTitle, eventType, searchPhrase, searchResult);
    }

    public void onCustomEvent(String dcsUri, String pageTitle, Map<String, String> customParams)
            throws IllegalWebtrendsParameterValueException {
        record("CustomEvent", customParams, dcsUri, pageTitle);
    }

    public void onMediaEvent(String dcsUri, String pageTitle, String pageName, Map<String, String> customParams,
                             String contentGroup, String mediaTitle, String streamName, String mediaEvent)
            throws IllegalWebtrendsParameterValueException {
        record("MediaEvent", customParams, dcsUri, pageTitle, pageName, contentGroup, mediaTitle, streamName, mediaEvent);
    }

    public void onAdImpressionEvent(String dcsUri, String pageTitle, String eventType, Map<String, String> customParams,
                                    String[] adNames) throws IllegalWebtrendsParameterValueException {
        record("AdImpressionEvent", customParams, dcsUri, pageTitle, eventType, Arrays.toString(adNames));
    }

    private synchronized void record(String kind, Map<String, String> customParams, String... values) {
        String event = kind + " " + Arrays.toString(values) + " " + customParams;
        events.add(event);
        Log.i(TAG, event);
    }
}
