// Stand-in for Google IMA SDK's AdEvent (not served here).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * Fewer constants than IMA's enum, which also has PAUSED.
     */
    public enum AdEventType {
        LOADED, STARTED, COMPLETED, CLICKED, SKIPPED, RESUMED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;
    private final Ad ad;

    AdEvent(AdEventType type, Ad ad) {
        this.type = type;
        this.ad = ad;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }
}
