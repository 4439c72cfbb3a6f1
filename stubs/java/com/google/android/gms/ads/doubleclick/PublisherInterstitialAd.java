// Stand-in for Play services ads' PublisherInterstitialAd (not served here): loads only when a run granted a fill.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class PublisherInterstitialAd {
    // Test hook: the number of loads a run lets fill; any other load fails with no fill.
    public static int fills;

    private AdListener listener;
    private boolean loaded;
    private String adUnitId;

    public PublisherInterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // Loads finish at once, so none is ever in progress.
    public void loadAd(PublisherAdRequest request) {
        loaded = fills > 0;
        if (loaded) fills--;
        if (listener == null) return;
        if (loaded) listener.onAdLoaded();
        else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    // There is no ad screen, so a shown ad opens and closes at once.
    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
