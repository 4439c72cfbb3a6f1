/*
 * Robolectric tests of the pre-roll ad shown before a video. Tapping a video item starts
 * VideoViewer, which first starts VideoPreRollAd. The ad's result then decides whether the viewer
 * plays its own video or closes. Each test starts the content server and registers two clips with
 * DeviceVideoView, the 60 s main clip and the 5 s ad, so advancing the main looper with play moves
 * both through their lengths. The front, tap, play and CLIP helpers come from VideoViewerTest.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.DeviceVideoView;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static com.calvabex.activity.VideoViewerTest.CLIP;
import static com.calvabex.activity.VideoViewerTest.front;
import static com.calvabex.activity.VideoViewerTest.play;
import static com.calvabex.activity.VideoViewerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News has a pre-roll (its preroll_url_phone); My News, the timeline, shows its video too. */
@RunWith(RobolectricTestRunner.class)
public class VideoPreRollAdTest {
	private static final String AD = "https://localhost:8443/videos/ad.mp4";
	private static final String VIDEO = "Video: snow clearing overnight";

	@Before
	public void serve() throws Exception {
		ContentServer.start();
		// Lengths are in ms: playing past 5000 ends the ad, and playing past 60000 ends the clip.
		DeviceVideoView.serve(CLIP, 60000);
		DeviceVideoView.serve(AD, 5000);
	}

	@Test
	public void playsTheAdFirstThenTheTimelinesVideoWhichClosesAtItsEnd() throws Exception {
		// Section 0 keeps the section the launch opened rather than loading another.
		VideoViewer viewer = AppRunner.start(tap(front(0), VIDEO));
		VideoView video = viewer.findViewById(R.id.video);
		Activity ad = AppRunner.follow(viewer, 5000);
		assertTrue(ad instanceof VideoPreRollAd);
		// The ad's VideoView is the first child of the first child of its content view.
		VideoView adVideo = (VideoView) ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(AD, shadowOf(adVideo).getVideoPath());
		// One second in, the ad plays while the viewer's video waits.
		play(1000);
		assertTrue(adVideo.isPlaying());
		assertFalse(video.isPlaying());
		// Five more seconds pass the ad's 5000 ms length, so the ad finishes.
		play(5000);
		assertTrue(ad.isFinishing());
		// Delivers the ad's result to the viewer, which then starts its own video.
		AppRunner.returnResult(ad, viewer);
		assertTrue(AppRunner.runUntil(video::isPlaying, 5000));
		assertEquals(VIDEO, VideoViewerTest.text(viewer, R.id.title));
		// Past the 60 s clip's end the viewer closes.
		play(60000);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void backingOutOfTheAdClosesTheViewer() throws Exception {
		VideoViewer viewer = AppRunner.start(tap(front(VideoViewerTest.NEWS), VIDEO));
		Activity ad = AppRunner.follow(viewer, 5000);
		// Backing out gives a result that makes the viewer finish instead of playing.
		ad.onBackPressed();
		AppRunner.returnResult(ad, viewer);
		assertTrue(viewer.isFinishing());
	}
}
