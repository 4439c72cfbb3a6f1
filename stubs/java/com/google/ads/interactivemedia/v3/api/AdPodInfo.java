// Stand-in for Google IMA SDK's AdPodInfo (not served here): a pod of one ad.
package com.google.ads.interactivemedia.v3.api;

public class AdPodInfo {
    private final int podIndex;

    AdPodInfo(int podIndex) {
        this.podIndex = podIndex;
    }

    public int getPodIndex() {
        return podIndex;
    }

    public int getAdPosition() {
        return 1;
    }

    public int getTotalAds() {
        return 1;
    }
}
