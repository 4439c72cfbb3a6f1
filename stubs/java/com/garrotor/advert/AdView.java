// Stand-in for the garrotor ad SDK's AdView (not served here): a banner that shows a served creative in an AdContainer
// wired to AdViewBridge, and keeps the state the bridge reads.
package com.garrotor.advert;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.garrotor.advert.bridge.AdContainer;
import com.garrotor.advert.bridge.AdViewBridge;
import com.garrotor.advert.bridge.TouchIgnoreZone;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.util.List;

public class AdView extends FrameLayout {

    public interface AdListener {
        void onAdReady();

        void onAdFailed(AdError adError);

        void onNoAdReturned();
    }

    /** The host's answer to a creative's resize request; it replies through AdViewBridge.notifyResizeResult. */
    public interface AdResizeCallback {
        void onAdResize(ResizeBounds bounds, boolean animate, String callbackId);
    }

    private String keyword;
    private AdListener adListener;
    private AdContainer container;
    private AdResizeCallback resizeCallback;
    private String stylingMetadata;
    private List<TouchIgnoreZone> touchIgnoreZones;

    public AdView(Context context) {
        super(context);
    }

    public void setAdKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void requestAd(AdRequest request) {
        VerveAdSDK.requestAd(keyword, adListener, creative -> {
            container = new AdContainer(getContext());
            new AdViewBridge(this, container, null).attachJavascriptInterface(container);
            container.loadDataWithBaseURL(null, creative, "text/html", "utf-8", null);
            removeAllViews();
            addView(container);
        });
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public boolean getMediaPlaybackRequiresUserAction() {
        return container == null || container.getSettings().getMediaPlaybackRequiresUserGesture();
    }

    public void setTouchIgnoreZones(List<TouchIgnoreZone> zones) {
        touchIgnoreZones = zones;
    }

    public void setStylingMetadata(String json) {
        stylingMetadata = json;
    }

    public boolean isStylingMetadataSet() {
        return stylingMetadata != null;
    }

    public String getStylingMetadata() {
        return stylingMetadata;
    }

    public void setAdResizeCallback(AdResizeCallback callback) {
        resizeCallback = callback;
    }

    public boolean isAdResizeCallbackSet() {
        return resizeCallback != null;
    }

    public void invokeAdResizeCallback(ResizeBounds bounds, boolean animate, String callbackId) {
        resizeCallback.onAdResize(bounds, animate, callbackId);
    }
}
