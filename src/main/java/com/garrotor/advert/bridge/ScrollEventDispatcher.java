/*
 * Exposes the bridge's handler to a WebView's JavaScript: each method passes its arguments
 * unchanged to the target given at construction. Only methods that carry @JavascriptInterface can
 * be called from the page. onScrollDataEvent, handleDownload and runShareIntent also forward but
 * are reachable only from Java. A creative can therefore ask for a share, but it cannot start the
 * download or the share intent directly.
 */
package com.garrotor.advert.bridge;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.ScrollDataListener;

/**
 * The object the creative's JavaScript sees; it passes each call on to the bridge's handler.
 */
public class ScrollEventDispatcher implements ScrollDataListener {

    /**
     * Each call goes to this handler; it is fixed at construction and is never checked for null.
     */
    private final ScrollDataListener target;

    /**
     * Package-private, so only bridge code can wrap a handler and expose it to a page.
     */
    ScrollEventDispatcher(ScrollDataListener target) {
        this.target = target;
    }

    @Override
    @JavascriptInterface
    public void canOpen(String url, String callbackId) {
        target.canOpen(url, callbackId);
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String text, String date, String callbackId) {
        target.scheduleLocalNotification(text, date, callbackId);
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String callbackId) {
        target.setWindowTransparent(callbackId);
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callbackId) {
        target.getMediaPlaybackRequiresUserAction(callbackId);
    }

    /**
     * The regions arrive as the raw string the page sent; parsing and checking it is left to the
     * target.
     */
    @Override
    @JavascriptInterface
    public void setTouchIgnoreZones(String touchRegions, String callbackId) {
        target.setTouchIgnoreZones(touchRegions, callbackId);
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String callbackId) {
        target.sendScrollDataEvent(callbackId);
    }

    @Override
    public void onScrollDataEvent(String data) {
        target.onScrollDataEvent(data);
    }

    @Override
    @JavascriptInterface
    public void getStyling(String callbackId) {
        target.getStyling(callbackId);
    }

    @Override
    @JavascriptInterface
    public void requestNewBounds(String bounds, String attribs, String callbackId) {
        // The bounds and attributes are forwarded unparsed, as the strings the page sent.
        target.requestNewBounds(bounds, attribs, callbackId);
    }

    @Override
    @JavascriptInterface
    public void subscribeScrollDataListener(String callbackId) {
        target.subscribeScrollDataListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeScrollDataListener(String callbackId) {
        target.unsubscribeScrollDataListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void subscribeDeviceAttributesListener(String callbackId) {
        target.subscribeDeviceAttributesListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeDeviceAttributesListener(String callbackId) {
        target.unsubscribeDeviceAttributesListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void getDeviceAttributes(String callbackId) {
        target.getDeviceAttributes(callbackId);
    }

    @Override
    @JavascriptInterface
    public void subscribeVisibilityChangeListener(String callbackId) {
        target.subscribeVisibilityChangeListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void unsubscribeVisibilityChangeListener(String callbackId) {
        target.unsubscribeVisibilityChangeListener(callbackId);
    }

    @Override
    @JavascriptInterface
    public void userLocation(String callbackId) {
        target.userLocation(callbackId);
    }

    @Override
    @JavascriptInterface
    public void share(String service, String text, String url, String imageUrl, String callbackId) {
        // The page may request a share, but the download and intent steps below are not exposed to
        // it.
        target.share(service, text, url, imageUrl, callbackId);
    }

    /**
     * Not annotated, so JavaScript cannot trigger a download directly.
     */
    @Override
    public void handleDownload(String service, String text, String url, String imageUrl, String callbackId) {
        target.handleDownload(service, text, url, imageUrl, callbackId);
    }

    @Override
    public void runShareIntent(String service, String text, String url, String imageSdFullPath, String callbackId) {
        // Not annotated either, so the page cannot pass its own file path into a share intent.
        target.runShareIntent(service, text, url, imageSdFullPath, callbackId);
    }
}
