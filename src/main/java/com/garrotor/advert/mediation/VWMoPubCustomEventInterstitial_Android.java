/*
 * Bridges a Verve InterstitialAd into a MoPub custom event interstitial. loadInterstitial checks
 * that the SDK is on, that server extras exist and that a partner keyword is found, and reports
 * each failure to MoPub at once. It then stores MoPub's listener and starts an ad request,
 * registering itself for the Verve callbacks. Those callbacks are forwarded to the stored listener
 * only while it is non-null. onInvalidate and destroy both clean up the ad and clear the listener,
 * so callbacks arriving afterwards do nothing.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.bridge.MediationHelper;
import com.garrotor.advert.bridge.MediationLogger;

import java.util.Map;

@Keep
public class VWMoPubCustomEventInterstitial_Android extends CustomEventInterstitial implements
        InterstitialAdListener, OnLeaveApplicationListener {

    private static final String TAG = "VWMoPubCustomEventInterstitial_Android";

    /**
     * Set only after every check in loadInterstitial passes and cleared on invalidate or destroy;
     * each forwarding callback checks it for null.
     */
    private CustomEventInterstitialListener eventListener;

    /**
     * Created once per successful load and set to null after cleanUp.
     */
    private InterstitialAd interstitialAd;


    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        ClassTracer.trace(getClass());

        // Stops before any listener is stored or ad object created, so later callbacks and
        // showInterstitial do nothing for this load; MoPub is told of the failure at once.
        if (!VerveAdSDK.isOn(context)) {
            MediationLogger.log("MEDIATION ERROR:",
                    TAG + " - Please turn VerveAdSDK on to enable mediation.");
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        if (serverExtras == null) {
            VerveLog.error(TAG + " - server extras are null!");
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        Map<String, String> extras = MediationHelper.extractServerExtras(serverExtras);
        VerveExtras verveExtras = MediationHelper.createExtras(TAG, localExtras);

        String keyword = MediationHelper.getPartnerKeyword(context, TAG, extras, verveExtras);

        VerveLog.info(TAG + " - Partner Keyword: " + keyword);

        // A null or empty keyword gives a configuration error rather than a request that cannot be
        // served.
        if (TextUtils.isEmpty(keyword)) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final FullscreenAdSize adSize;
        // The ad size depends only on whether MediationHelper reports a tablet.
        if (MediationHelper.isTablet(context)) {
            adSize = FullscreenAdSize.TABLET;
        } else {
            adSize = FullscreenAdSize.PHONE;
        }

        // Stored before requestAd so the result callbacks have a listener to reach.
        eventListener = listener;

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(keyword);
        interstitialAd.setInterstitialAdSize(adSize);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setOnLeaveAppListener(this);

        // The result comes back through onAdReady, onAdFailed or onNoAdReturned.
        interstitialAd.requestAd(verveExtras.createAdRequest());
    }

    @Override
    protected void showInterstitial() {
        // If the ad is missing or not ready, nothing is shown and MoPub gets no callback.
        if(interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();
            if (eventListener != null) {
                eventListener.onInterstitialShown();
            }
        }
    }

    @Override
    protected void onInvalidate() {
        VerveLog.debug(TAG + ", MoPub mediation: destroy interstitial ad");

        if(interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }

    @Override
    public void onAdReady() {
        if (eventListener != null) {
            VerveLog.info(TAG + ", MoPub mediation: ad ready");
            eventListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError adError) {
        if (eventListener != null) {
            VerveLog.error(TAG + ", MoPub mediation: ad failed");
            // Both a failure and no fill map to NETWORK_NO_FILL; the AdError details are not
            // passed on.
            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            VerveLog.info(TAG + ", MoPub mediation: No Fill");
            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        if(eventListener != null) {
            VerveLog.info(TAG + ", MoPub mediation: interstitial onInterstitialDismissed()");
            eventListener.onInterstitialDismissed();
        }
        // Releases the ad after dismissal, so any later callback finds a null listener and is
        // ignored.
        destroy();
    }

    @Override
    public void onLeaveApplication() {
        if(eventListener != null) {
            VerveLog.info(TAG + ", MoPub mediation: interstitial onLeaveApplication()");
            eventListener.onLeaveApplication();
        }
    }

    /**
     * Does the same cleanup as onInvalidate and can also be called directly.
     */
    public void destroy() {
        VerveLog.info(TAG + ": destroy interstitial ad");

        if(interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }
        eventListener = null;
    }
}
