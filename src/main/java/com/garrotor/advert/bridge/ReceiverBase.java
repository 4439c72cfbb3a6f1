package com.garrotor.advert.bridge;

import android.content.BroadcastReceiver;

/**
 * A receiver that carries the URL of a pending share.
 */
abstract class ReceiverBase extends BroadcastReceiver {

    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
