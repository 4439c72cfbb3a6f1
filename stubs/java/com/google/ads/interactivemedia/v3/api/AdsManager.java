// Stand-in for Google IMA SDK's AdsManager (not served here): plays the one ad of its request through the
// VideoAdPlayer of the display container. init() loads it, start() pauses the content and plays it; the player's
// callbacks then raise STARTED, COMPLETED, CONTENT_RESUME_REQUESTED and ALL_ADS_COMPLETED (or an AdErrorEvent).
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
    // Player callbacks are answered later on the main thread, as the player may still be iterating its callbacks.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final VideoAdPlayer player;
    private final String adTagUrl;
    private final Ad ad;
    private boolean started;

    AdsManager(AdsRequest request) {
        player = request.getAdDisplayContainer().getPlayer();
        adTagUrl = request.getAdTagUrl();
        // A pod requested while content has run is a mid-roll pod (index 1); else a pre-roll pod (index 0).
        ContentProgressProvider content = request.getContentProgressProvider();
        VideoProgressUpdate progress = content == null ? null : content.getContentProgress();
        ad = new Ad(progress != null && progress.getCurrentTime() > 0 ? 1 : 0);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    /** A single ad has no schedule of its own. */
    public List<Float> getAdCuePoints() {
        return new ArrayList<>();
    }

    public void init() {
        player.addCallback(this);
        fire(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        player.loadAd(adTagUrl);
        player.playAd();
    }

    public void destroy() {
        player.removeCallback(this);
        eventListeners.clear();
        errorListeners.clear();
    }

    @Override
    public void onPlay() {
        handler.post(() -> {
            if (!started) {
                started = true;
                fire(AdEvent.AdEventType.STARTED);
            }
        });
    }

    @Override
    public void onEnded() {
        handler.post(() -> {
            fire(AdEvent.AdEventType.COMPLETED);
            player.stopAd();
            fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
            fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
        });
    }

    @Override
    public void onError() {
        handler.post(() -> {
            AdErrorEvent event = new AdErrorEvent(new AdError("Ad playback failed: " + adTagUrl));
            for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) {
                l.onAdError(event);
            }
        });
    }

    private void fire(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type, ad);
        for (AdEvent.AdEventListener l : new ArrayList<>(eventListeners)) {
            l.onAdEvent(event);
        }
    }
}
