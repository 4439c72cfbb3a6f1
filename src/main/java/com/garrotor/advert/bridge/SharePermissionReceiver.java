/*
 * Waits for the storage-permission result of a parked image share and then resumes it, downloading
 * the image if permission was granted or sharing without it if not.
 */
package com.garrotor.advert.bridge;

import android.content.Context;
import android.content.Intent;

class SharePermissionReceiver extends AdViewBridge.PendingShareReceiver {

    final AdViewBridge bridge;

    SharePermissionReceiver(AdViewBridge jsInterface) {
        // Inner-class superconstructor call needed because PendingShareReceiver is a non-static
        // inner class of AdViewBridge.
        jsInterface.super();
        this.bridge = jsInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);

        if (requestCode == 60003) {
            boolean result = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
            if (result) {
                this.bridge.jsInterface.handleDownload(service, text, url, imageUrl, callbackId);
            } else {
                this.bridge.jsInterface.runShareIntent(service, text, url, null, callbackId);
            }
        }
        // The receiver unregisters after any broadcast, even one with a different request code.
        this.bridge.unregisterShareReceiver();
    }
}
