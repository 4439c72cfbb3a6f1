package com.garrotor.advert.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView an ad creative runs in; it remembers being destroyed so the bridge stops calling into it.
 */
public class AdContainer extends WebView {

    private boolean destroyed;

    @SuppressLint("SetJavaScriptEnabled")
    public AdContainer(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }
}
