// Stand-in for Play services ads' AdView (not served here): a banner of one size.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        adSizes = new AdSize[] {adSize};
    }
}
