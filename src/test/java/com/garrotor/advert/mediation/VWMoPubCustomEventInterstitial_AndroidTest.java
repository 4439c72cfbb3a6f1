/*
 * Checks the MoPub interstitial adapter. load runs one adapter through loadInterstitial, drains
 * the main looper, then calls showInterstitial and returns the listener's events in order. The
 * test first clears the SDK's singleton by reflection so the uninitialized case is seen, then
 * initializes the SDK and seeds a served ad for one keyword. The expected events show that a
 * served keyword loads and shows, a keyword with no ad is no fill, and a missing keyword or null
 * extras is a configuration error.
 */
package com.garrotor.advert.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garrotor.advert.VerveAdSDK;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MoPub interstitial adapter: load, show and the failure paths reach MoPub's listener. */
@RunWith(RobolectricTestRunner.class)
public class VWMoPubCustomEventInterstitial_AndroidTest {

    static class Recorder implements CustomEventInterstitialListener {
        /**
         * Failures are recorded with the MoPubErrorCode name so that whole lists can be compared.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onInterstitialLoaded() {
            events.add("loaded");
        }

        @Override
        public void onInterstitialFailed(MoPubErrorCode errorCode) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onInterstitialShown() {
            events.add("shown");
        }

        @Override
        public void onInterstitialDismissed() {
            events.add("dismissed");
        }

        @Override
        public void onLeaveApplication() {
            events.add("left");
        }
    }

    private static List<String> load(Context context, Map<String, String> serverExtras) {
        Recorder recorder = new Recorder();
        VWMoPubCustomEventInterstitial_Android adapter = new VWMoPubCustomEventInterstitial_Android();
        adapter.loadInterstitial(context, recorder, null, serverExtras);
        shadowOf(Looper.getMainLooper()).idle();
        // Show is called even after a failure. The expected lists then contain no "shown", so show
        // reports nothing without a loaded ad.
        adapter.showInterstitial();
        return recorder.events;
    }

    @Test
    public void loadShowAndFailuresReachTheListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // While the SDK is off (not yet initialized in this process), MoPub hears of the failure at once.
        Field instance = VerveAdSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(Collections.singletonList("failed ADAPTER_CONFIGURATION_ERROR"),
                load(context, Collections.singletonMap("partner_keyword", "telegraph")));

        VerveAdSDK.initialize(context, "telegraph", sdk -> { });
        VerveAdSDK.servedAds.clear();
        VerveAdSDK.servedAds.put("telegraph", "<p>ad</p>");

        // The keyword padded with spaces still matches, so it is trimmed before the lookup.
        assertEquals(Arrays.asList("loaded", "shown"), load(context, Collections.singletonMap("partner_keyword", " telegraph ")));
        assertEquals(Collections.singletonList("failed NETWORK_NO_FILL"),
                load(context, Collections.singletonMap("partner_keyword", "sport")));
        // An empty map and null extras both give a configuration error and do not throw.
        assertEquals(Collections.singletonList("failed ADAPTER_CONFIGURATION_ERROR"), load(context, new HashMap<String, String>()));
        assertEquals(Collections.singletonList("failed ADAPTER_CONFIGURATION_ERROR"), load(context, null));
    }
}
