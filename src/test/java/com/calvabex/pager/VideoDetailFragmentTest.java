/*
 * Pages from a story to a video entry and checks its title, description and preview colour. It
 * then taps play and checks the VideoViewer intent: it must carry the clip URL, the video title
 * and a preroll ad URL. Native graphics mode lets the preview image's colour be read.
 */
package com.calvabex.pager;

import android.content.Intent;

import com.calvabex.activity.Screens;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoDetailFragmentTest {
	@Test
	public void videoInAStoryPlaysWithItsSectionsPreroll() throws Exception {
		StoryView sv = Screens.openStory("Harbour bridge reopens after repairs");
		Screens.turnTo(sv, "Video: snow clearing overnight");
		assertEquals("Video: snow clearing overnight", Screens.text(sv, R.id.title));
		assertEquals("Ploughs worked through the night on the main roads.", Screens.text(sv, R.id.description));
		assertEquals(0xF0961E, Screens.imageColor(sv, R.id.videoImage));

		Screens.shown(sv, R.id.playVideo).performClick();
		// Waits up to 5000 ms for the intent that starts VideoViewer; the intent is only
		// inspected, not launched.
		Intent play = Screens.started(sv, VideoViewer.class, 5000);
		assertEquals("https://localhost:8443/videos/clip.mp4", play.getStringExtra("video_url"));
		assertEquals("Video: snow clearing overnight", play.getStringExtra("video_title"));
		// The ad URL is a separate extra from the clip URL, so the player receives both.
		assertEquals("https://localhost:8443/videos/ad.mp4", play.getStringExtra("preroll_ad_url"));
	}
}
