/*
 * Opens a story's media strip through Screens helpers and checks MediaViewer: title, index,
 * caption and image colour, header toggling by taps, paging with next, and the play button
 * starting VideoViewer. The second test shows that when the strip's current item is a video,
 * MediaViewer hands straight on to VideoViewer and finishes. Native graphics mode is set because
 * the checks compare image colours.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewerTest {
	static final String STORY = "Harbour bridge reopens after repairs";

	private static StoryView storyWithStrip() throws Exception {
		StoryView sv = Screens.openStory(STORY);
		// The strip shows only after the story loads, so the helper waits for featureImage before
		// returning.
		Screens.waitFor(() -> Screens.shown(sv, R.id.featureImage) != null);
		return sv;
	}

	/**
	 * Checks the extras VideoViewer gets for the third media item: clip URL, caption, share URL
	 * and the section label.
	 */
	private static void assertPlays(Intent play) {
		assertEquals("https://localhost:8443/videos/clip.mp4", play.getStringExtra("video_url"));
		assertEquals("The first cars cross.", play.getStringExtra("video_title"));
		assertEquals("https://localhost:8443/pages/story.html?id=1001v", play.getStringExtra("share_url"));
		assertEquals("News", play.getStringExtra("section_label"));
	}

	@Test
	public void pagesThroughAStorysMediaAndPlaysItsVideo() throws Exception {
		StoryView sv = storyWithStrip();
		Screens.shown(sv, R.id.featureImage).performClick();
		MediaViewer mv = AppRunner.start(Screens.started(sv, MediaViewer.class, 10000));
		assertEquals(STORY, Screens.text(mv, android.R.id.title));
		assertEquals("1 of 3", Screens.text(mv, R.id.imageIndex));
		assertEquals("The bridge at dawn.", Screens.text(mv, R.id.imageDesc));
		assertEquals(PhotoViewerTest.BLUE, Screens.imageColor(mv, R.id.imageView));

		// A second viewer opened on top and closed again leaves this one's taps to this one.
		Screens.shown(sv, R.id.featureImage).performClick();
		// A second viewer opened and finished at once must not take this viewer's taps: the first
		// tap hides the header (GONE) and the second shows it again.
		AppRunner.start(Screens.started(sv, MediaViewer.class, 10000)).finish();
		Screens.tap(Screens.shown(mv, R.id.imageView));
		assertEquals(View.GONE, mv.findViewById(R.id.header).getVisibility());
		Screens.tap(Screens.shown(mv, R.id.imageView));
		assertEquals(View.VISIBLE, mv.findViewById(R.id.header).getVisibility());

		mv.findViewById(R.id.next).performClick();
		// Lets the pager finish moving before the index and caption are read.
		Screens.settle(mv);
		assertEquals("2 of 3", Screens.text(mv, R.id.imageIndex));
		assertEquals("The new rails.", Screens.text(mv, R.id.imageDesc));
		mv.findViewById(R.id.next).performClick();
		Screens.settle(mv);
		assertEquals("3 of 3", Screens.text(mv, R.id.imageIndex));
		assertEquals(PhotoViewerTest.ORANGE, Screens.imageColor(mv, R.id.imageView));
		assertEquals(View.VISIBLE, mv.findViewById(R.id.play).getVisibility());

		mv.findViewById(R.id.play).performClick();
		assertPlays(Screens.started(mv, VideoViewer.class, 5000));
	}

	@Test
	public void aVideoOpensTheVideoViewerAtOnce() throws Exception {
		StoryView sv = storyWithStrip();
		((ViewPager) Screens.shown(sv, R.id.mediaPager)).setCurrentItem(2, false);
		Screens.settle(sv);
		// As under StoryViewForPush or after a cold start, StoryView holds no section.
		StoryView.setSection(null);
		Screens.shown(sv, R.id.featureImage).performClick();
		MediaViewer mv = AppRunner.start(Screens.started(sv, MediaViewer.class, 10000));
		assertPlays(Screens.started(mv, VideoViewer.class, 5000));
		// The viewer finishes itself after starting VideoViewer, so it never stays on screen.
		assertTrue(mv.isFinishing());
	}
}
