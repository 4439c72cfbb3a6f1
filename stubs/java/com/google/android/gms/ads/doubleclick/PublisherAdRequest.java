// Stand-in for Play services ads' PublisherAdRequest (not served here): an AdRequest that also carries custom-event extras.
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

public final class PublisherAdRequest extends AdRequest {
    PublisherAdRequest(Builder b) {
        super(b);
    }

    public static final class Builder extends AdRequest.Builder {
        public Builder addCustomEventExtrasBundle(Class<? extends CustomEvent> customEventClass, Bundle customEventExtras) {
            extras.putBundle(customEventClass.getName(), customEventExtras);
            return this;
        }

        @Override
        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
