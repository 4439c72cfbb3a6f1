/*
 * Fills DFP banner requests with a Verve AdView. It checks that the SDK is on, takes the extras
 * and partner keyword through the base class, then creates an AdView and passes each of its
 * outcomes to the DFP listener. A ready ad is handed to DFP as the banner view, and each failure
 * becomes an onAdFailedToLoad code. The requested AdSize and the mediation request are not read.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.bridge.MediationLogger;

/**
 * DFP custom event that fills a banner with a Verve AdView.
 */
@Keep
public class VWDFPCustomEventBanner_Android extends VerveDFPCustomEvent implements CustomEventBanner {

    private static final String TAG = "VWDFPCustomEventBanner_Android";

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize size,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        ClassTracer.trace(getClass());
        validateActivity(context);

        // Checked before the extras, so a switched-off SDK fails with an internal-error code and
        // is logged at error level whatever the SDK's log level.
        if (!VerveAdSDK.isOn(context)) {
            MediationLogger.log("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        DFPExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(serverParameter), customEventExtras);
        String keyword = getAndValidatePartnerKeyword(context, TAG, serverParameter, extras);
        // Without a keyword no AdView is made, and DFP gets an invalid-request code.
        if (keyword == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // final so the anonymous listener can hand this same view to DFP when the ad is ready.
        final AdView adView = new AdView(context);
        adView.setAdKeyword(keyword);
        adView.setAdListener(new AdView.AdListener() {
            @Override
            public void onAdReady() {
                listener.onAdLoaded(adView);
            }

            @Override
            public void onAdFailed(AdError adError) {
                // Every AdError, whatever its cause, is reported to DFP as a network error.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }

            @Override
            public void onNoAdReturned() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
        // The request carries only the category from the extras; the keyword was already set on
        // the view.
        adView.requestAd(extras.createAdRequest());
    }
}
