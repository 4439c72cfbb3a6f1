// Stand-in for Google IMA SDK's AdsRequest (not served here): the ad tag, display container and content progress.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

/**
 * A plain class in this stub, whereas the IMA SDK's AdsRequest is an interface obtained from
 * ImaSdkFactory.createAdsRequest().
 */
public class AdsRequest {
    private String adTagUrl;
    private AdDisplayContainer adDisplayContainer;
    private ContentProgressProvider contentProgressProvider;

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        this.adDisplayContainer = adDisplayContainer;
    }

    public AdDisplayContainer getAdDisplayContainer() {
        return adDisplayContainer;
    }

    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
        this.contentProgressProvider = contentProgressProvider;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return contentProgressProvider;
    }
}
