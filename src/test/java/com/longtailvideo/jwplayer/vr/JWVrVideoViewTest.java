/*
 * Three independent Robolectric tests, each building its own Activity or task: a missing licence
 * key makes the constructor throw, a locked overlay keeps its play icon hidden, and a failed tick
 * leaves stop() able to finish.
 */
package com.longtailvideo.jwplayer.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;

import com.longtailvideo.jwplayer.vr.analytics.PeriodicTask;
import com.longtailvideo.jwplayer.vr.controls.PlaybackIconOverlay;
import com.longtailvideo.jwplayer.vr.license.LicenseKeyLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** 360 view: JWVrVideoView refuses to start without a licence key; its icons and analytics ticker. */
@RunWith(RobolectricTestRunner.class)
public class JWVrVideoViewTest {

    @Test
    public void refusesToStartWithoutLicenceKey() {
        // setup() takes the Activity through its create-to-resume lifecycle, so it is a ready
        // Context for the loader and the view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No key is made: neither the manifest's JW_LICENSE_KEY nor files/jw_license.txt holds one.
        assertNull(LicenseKeyLoader.readLicenseKey(activity));

        try {
            new JWVrVideoView(activity);
            // fail throws AssertionError, which is an Error and not a RuntimeException, so the
            // catch below does not swallow it.
            fail("JWVrVideoView was built without a licence key");
        } catch (RuntimeException e) {
            // The message is compared word for word, so any change to the text JWVrVideoView
            // throws breaks this test.
            assertEquals("No license key found. Please make sure that you add your license key to your Application's"
                    + " AndroidManifest.xml file", e.getMessage());
        }
    }

    @Test
    public void lockedIconsStayHiddenUntilUnlocked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlaybackIconOverlay overlay = new PlaybackIconOverlay(activity);
        activity.setContentView(overlay);
        View play = overlay.findViewById(R.id.ic_play);
        overlay.showPlayIcon();
        // The order matters: the icon is shown first, then locked, and hideBuffering must not
        // bring it back while locked, so it stays GONE until setLocked(false) makes it VISIBLE.
        overlay.setLocked(true);
        overlay.hideBuffering();
        assertEquals(View.GONE, play.getVisibility());
        overlay.setLocked(false);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void aPeriodicTaskStopsAfterItsTickFailed() throws Exception {
        PeriodicTask failing = new PeriodicTask(10) {
            @Override
            protected void tick() {
                throw new IllegalStateException("tick failed");
            }
        };
        failing.start();
        Thread.sleep(200);
        // stop runs on its own thread, so a hang shows up as a still-alive thread after the 2000
        // ms join instead of blocking the whole test run.
        Thread stopper = new Thread(failing::stop);
        stopper.start();
        stopper.join(2000);
        assertFalse(stopper.isAlive());
    }
}
