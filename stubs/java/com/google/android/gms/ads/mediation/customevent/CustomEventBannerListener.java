// Stand-in for Play services ads' CustomEventBannerListener (not served here): how a custom event reports its banner.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
