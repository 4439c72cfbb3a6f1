/*
 * Checks the DFP custom-event banner adapter through a listener that records what it hears. A
 * served ad arrives as an AdView whose first child WebView holds the ad markup. A keyword with no
 * ad, an empty keyword and a non-Activity context each take a failure path. The SDK is initialized
 * and its served-ad map seeded before any request. Each request idles the main looper so that
 * queued listener calls arrive before the recorder is read.
 */
package com.garrotor.advert.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DFP custom-event base, through its banner: a served ad loads; the failure paths reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class VWDFPCustomEventBanner_AndroidTest {

    /**
     * Keeps the last loaded view and the last error code. failed stays null unless a failure was
     * reported, which is how success is told apart.
     */
    static class Recorder implements CustomEventBannerListener {
        View loaded;
        Integer failed;

        @Override
        public void onAdLoaded(View view) {
            loaded = view;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            failed = errorCode;
        }
    }

    private static Recorder request(Activity activity, String serverParameter, String keyword) {
        // The partner keyword travels in the bundle built by DFPExtras, which is passed as the
        // custom-event extras.
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword(keyword);
        Recorder recorder = new Recorder();
        new VWDFPCustomEventBanner_Android().requestBannerAd(activity, recorder, serverParameter, AdSize.BANNER, null, extras.toBundle());
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void loadsAServedAdAndReportsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerveAdSDK.initialize(activity, "telegraph", sdk -> { });
        // servedAds is static, so ads left by earlier tests in the same process are cleared first.
        VerveAdSDK.servedAds.clear();
        VerveAdSDK.servedAds.put("telegraph", "<p>ad</p>");

        // With a null server parameter, the extras keyword alone picks the served ad.
        Recorder filled = request(activity, null, "telegraph");
        assertNull(filled.failed);
        assertTrue(filled.loaded instanceof AdView);
        WebView creative = (WebView) ((AdView) filled.loaded).getChildAt(0);
        assertEquals("<p>ad</p>", shadowOf(creative).getLastLoadDataWithBaseURL().data);

        // With "sport" as the server parameter, the request reports no fill even though the extras
        // keyword has an ad.
        assertEquals(AdRequest.ERROR_CODE_NO_FILL, (int) request(activity, "sport", "telegraph").failed);
        // An empty keyword with no server parameter is an invalid request.
        assertEquals(AdRequest.ERROR_CODE_INVALID_REQUEST, (int) request(activity, null, "").failed);
        try {
            // An Application context must throw IllegalArgumentException and not reach the
            // listener.
            new VWDFPCustomEventBanner_Android().requestBannerAd(RuntimeEnvironment.getApplication(), new Recorder(), "telegraph",
                    AdSize.BANNER, null, new Bundle());
            fail("an application context was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
