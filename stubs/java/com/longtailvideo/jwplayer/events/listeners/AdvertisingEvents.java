// Stand-in for JW Player core's AdvertisingEvents listener interfaces (not served here).
package com.longtailvideo.jwplayer.events.listeners;

public interface AdvertisingEvents {
    interface OnAdCompleteListener {
        void onAdComplete(String tag);
    }

    interface OnAdSkippedListener {
        void onAdSkipped(String tag);
    }

    interface OnAdErrorListener {
        void onAdError(String tag, String message);
    }
}
