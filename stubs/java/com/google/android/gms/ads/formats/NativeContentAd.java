// Stand-in for Play services ads' NativeContentAd (not served here): a headline and images a run fills in.
package com.google.android.gms.ads.formats;

import java.util.List;

public class NativeContentAd extends NativeAd {
    private final CharSequence headline;
    private final List<NativeAd.Image> images;

    public NativeContentAd(CharSequence headline, List<NativeAd.Image> images) {
        this.headline = headline;
        this.images = images;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
