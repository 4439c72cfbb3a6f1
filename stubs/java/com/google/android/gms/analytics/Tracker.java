// Stand-in for Google Analytics' Tracker (not served here): keeps and logs the hits sent, each with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    public final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null)
            hit.put("screen", screenName);
        hits.add(hit);
        Log.i("GoogleAnalytics", trackingId + " " + hit);
    }
}
