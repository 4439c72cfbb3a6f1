// Stand-in for Google IMA SDK's AdsLoader (not served here): a request with an ad tag loads, on the main thread, an
// AdsManager for it; a request without a tag fails with an AdErrorEvent. No VAST is fetched: the tag is the ad's media.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final Handler handler;
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();

    AdsLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        handler.post(() -> {
            String tag = request.getAdTagUrl();
            if (tag == null || tag.isEmpty()) {
                AdErrorEvent event = new AdErrorEvent(new AdError("No ad tag URL in the request"));
                for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) {
                    l.onAdError(event);
                }
                return;
            }
            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request));
            for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) {
                l.onAdsManagerLoaded(event);
            }
        });
    }

    /** Tells the loader the content has ended; a single-ad loader has nothing left to schedule. */
    public void contentComplete() {
    }
}
