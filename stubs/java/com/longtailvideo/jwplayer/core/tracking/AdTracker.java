// Stand-in for JW Player core's AdTracker (not served here): counts the ad events it is told of and logs them on flush.
package com.longtailvideo.jwplayer.core.tracking;

import android.util.Log;

import com.longtailvideo.jwplayer.ima.PlayerBridge;

public class AdTracker {
    private int tracked;

    public AdTracker(PlayerBridge bridge) {
    }

    public void track() {
        tracked++;
    }

    public void flush() {
        Log.i("AdTracker", tracked + " ad event(s) tracked");
        tracked = 0;
    }
}
