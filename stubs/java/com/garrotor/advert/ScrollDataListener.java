// Stand-in for the garrotor ad SDK's ScrollDataListener (not served here): the calls an ad creative makes of the host.
package com.garrotor.advert;

public interface ScrollDataListener {
    void canOpen(String url, String callbackId);

    void scheduleLocalNotification(String text, String date, String callbackId);

    void setWindowTransparent(String callbackId);

    void getMediaPlaybackRequiresUserAction(String callbackId);

    void setTouchIgnoreZones(String touchRegions, String callbackId);

    void sendScrollDataEvent(String callbackId);

    void onScrollDataEvent(String data);

    void getStyling(String callbackId);

    void requestNewBounds(String bounds, String attribs, String callbackId);

    void subscribeScrollDataListener(String callbackId);

    void unsubscribeScrollDataListener(String callbackId);

    void subscribeDeviceAttributesListener(String callbackId);

    void unsubscribeDeviceAttributesListener(String callbackId);

    void getDeviceAttributes(String callbackId);

    void subscribeVisibilityChangeListener(String callbackId);

    void unsubscribeVisibilityChangeListener(String callbackId);

    void userLocation(String callbackId);

    void share(String service, String text, String url, String imageUrl, String callbackId);

    void handleDownload(String service, String text, String url, String imageUrl, String callbackId);

    void runShareIntent(String service, String text, String url, String imageSdFullPath, String callbackId);
}
