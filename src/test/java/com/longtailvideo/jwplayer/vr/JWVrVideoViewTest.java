package com.longtailvideo.jwplayer.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.longtailvideo.jwplayer.vr.license.LicenseKeyLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 360 view: JWVrVideoView refuses to start without a licence key. */
@RunWith(RobolectricTestRunner.class)
public class JWVrVideoViewTest {

    @Test
    public void refusesToStartWithoutLicenceKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No key is made: neither the manifest's JW_LICENSE_KEY nor files/jw_license.txt holds one.
        assertNull(LicenseKeyLoader.readLicenseKey(activity));

        try {
            new JWVrVideoView(activity);
            fail("JWVrVideoView was built without a licence key");
        } catch (RuntimeException e) {
            assertEquals("No license key found. Please make sure that you add your license key to your Application's"
                    + " AndroidManifest.xml file", e.getMessage());
        }
    }
}
