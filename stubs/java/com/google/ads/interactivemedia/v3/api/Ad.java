// Stand-in for Google IMA SDK's Ad (not served here): one linear ad, alone in its pod.
package com.google.ads.interactivemedia.v3.api;

public class Ad {
    private final AdPodInfo podInfo;

    Ad(int podIndex) {
        podInfo = new AdPodInfo(podIndex);
    }

    public boolean isLinear() {
        return true;
    }

    public AdPodInfo getAdPodInfo() {
        return podInfo;
    }
}
