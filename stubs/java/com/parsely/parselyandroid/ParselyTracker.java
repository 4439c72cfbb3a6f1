// Stand-in for Parse.ly's ParselyTracker (not served here): queues the tracked URLs and moves them to a sent list on flush.
package com.parsely.parselyandroid;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParselyTracker {
    private static final String TAG = "Parsely";
    private static ParselyTracker sInstance;
    private final String apiKey;
    public final List<String> queue = new ArrayList<>();
    public final List<String> flushed = new ArrayList<>();

    private ParselyTracker(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized ParselyTracker sharedInstance(String apiKey, Context context) {
        if (sInstance == null)
            sInstance = new ParselyTracker(apiKey);
        return sInstance;
    }

    /** Null until the keyed call has made the tracker. */
    public static synchronized ParselyTracker sharedInstance() {
        return sInstance;
    }

    public synchronized void trackURL(String url) {
        queue.add(url);
        Log.i(TAG, apiKey + " track " + url);
    }

    public synchronized void flush() {
        Log.i(TAG, apiKey + " flush " + queue);
        flushed.addAll(queue);
        queue.clear();
    }
}
