// Stand-in for the garrotor ad SDK's InterstitialAdListener (not served here).
package com.garrotor.advert;

public interface InterstitialAdListener extends AdView.AdListener {
    void onAdClosed();
}
