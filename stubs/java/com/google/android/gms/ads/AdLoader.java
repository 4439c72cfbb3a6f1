// Stand-in for Play services ads' AdLoader (not served here): hands out native content ads only when a run filled one.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayDeque;
import java.util.Queue;

public class AdLoader {
    // Test hook: ads a run queues; each loadAd delivers the next one, an empty queue is no fill.
    public static final Queue<NativeContentAd> FILLS = new ArrayDeque<>();

    private final NativeContentAd.OnContentAdLoadedListener contentAdListener;

    AdLoader(Builder b) {
        contentAdListener = b.contentAdListener;
    }

    public void loadAd(AdRequest request) {
        NativeContentAd ad = FILLS.poll();
        if (ad != null && contentAdListener != null) {
            contentAdListener.onContentAdLoaded(ad);
        }
    }

    public static class Builder {
        private NativeContentAd.OnContentAdLoadedListener contentAdListener;

        public Builder(Context context, String adUnitId) {}

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
