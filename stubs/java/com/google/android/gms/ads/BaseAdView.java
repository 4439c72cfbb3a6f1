// Stand-in for Play services ads' BaseAdView (not served here): a banner frame that shows only what a run fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Queue;

public class BaseAdView extends FrameLayout {
    // Test hook: creatives a run queues; each loadAd shows the next one, an empty queue is no fill.
    public static final Queue<View> FILLS = new ArrayDeque<>();

    protected AdSize[] adSizes;
    private String adUnitId;
    private boolean destroyed;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    // A destroyed ad view shows and loads nothing more.
    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        View creative = FILLS.poll();
        if (creative == null) {
            Log.d("Ads", adUnitId + ": no fill");
            return;
        }
        removeAllViews();
        addView(creative);
    }
}
