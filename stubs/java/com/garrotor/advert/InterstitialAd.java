// Stand-in for the garrotor ad SDK's InterstitialAd (not served here): filled only by a creative a run serves; display() shows nothing.
package com.garrotor.advert;

import android.content.Context;

public class InterstitialAd {
    private String keyword;
    private FullscreenAdSize size;
    private InterstitialAdListener listener;
    private OnLeaveApplicationListener leaveListener;
    private String creative;

    public InterstitialAd(Context context) {
    }

    public void setAdKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setInterstitialAdSize(FullscreenAdSize size) {
        this.size = size;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
        leaveListener = listener;
    }

    public void requestAd(AdRequest request) {
        VerveAdSDK.requestAd(keyword, listener, c -> creative = c);
    }

    public boolean isAdReady() {
        return creative != null;
    }

    public void display() {
        VerveLog.info("InterstitialAd display (" + size + "): " + creative);
        creative = null;
    }

    public void cleanUp() {
        creative = null;
        listener = null;
        leaveListener = null;
    }
}
