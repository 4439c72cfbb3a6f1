/*
 * Checks that tapping the 360 video story on the news front starts JWPlayer with the clip's URL in
 * "360video_url". It also checks that starting that activity with no licence key in the manifest
 * throws a RuntimeException carrying the exact message shown.
 */
package com.calvabex.activity;

import android.content.Intent;

import com.calvabex.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static com.calvabex.activity.VideoViewerTest.front;
import static com.calvabex.activity.VideoViewerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JWPlayerTest {
	@Test
	public void a360VideoFromTheFrontIsRefusedWithoutALicenceKey() throws Exception {
		ContentServer.start();
		Intent intent = tap(front(VideoViewerTest.NEWS), "360 video: the new library atrium");
		assertEquals(JWPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://localhost:8443/videos/clip.mp4", intent.getStringExtra("360video_url"));
		try {
			AppRunner.start(intent);
			// fail throws an AssertionError, which the RuntimeException catch does not take, so
			// the test fails whenever the start does not throw.
			fail("JWPlayer started a 360 video without a licence key");
		} catch (RuntimeException e) {
			assertEquals("No license key found. Please make sure that you add your license key to your Application's"
					+ " AndroidManifest.xml file", e.getMessage());
		}
	}
}
