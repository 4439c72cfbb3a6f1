/*
 * Checks the section front against the local content server. It covers how JSON and RSS sections
 * render as rows, how pull-to-refresh and the refresh button fetch again, and which screen a
 * tapped row opens. Tests reach the front through FrontScreen helpers and wait for titles to
 * appear. Some tests override a path's reply in ContentServer to empty a section or change its
 * feed, and clearReplies removes those overrides after each test.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The section front: its rows, refresh and what a tapped row opens. A tall phone screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SectionFrontTest {
	/**
	 * A JSON reply whose content list is empty, used for sections that should show the no-content
	 * message.
	 */
	private static final String EMPTY = "{\"response\": {\"content\": []}}";

	@After
	public void clearReplies() throws Exception {
		// Without this, overrides put into the server's replies would carry into later tests.
		ContentServer.start().replies.clear();
	}

	/**
	 * A title sits directly in its cell, and the cell's id tells which cell layout the row used.
	 */
	private static View cellOf(TextView title) {
		return (View) title.getParent();
	}

	@Test
	public void showsASectionsStoriesAsRows() throws Exception {
		SectionFront front = FrontScreen.start();
		// JSON section: the first story in a feature row, a paid story with the paid icon, the update time.
		FrontScreen.openSection(front, "News");
		View feature = FrontScreen.waitFor(front, "Harbour bridge reopens after repairs");
		// Climbs from the title to the list's direct child, which is the whole row; for the first
		// story that row holds a cell1.
		while (feature.getParent() != front.findViewById(android.R.id.list)) {
			feature = (View) feature.getParent();
		}
		assertNotNull(feature.findViewById(R.id.cell1));
		CharSequence paid = FrontScreen.waitFor(front, "Inside the council budget talks").getText();
		// Exactly one image span, the paid icon, marks the paid story's title.
		assertEquals(1, ((Spanned) paid).getSpans(0, paid.length(), ImageSpan.class).length);
		// Expected form: two-digit date parts separated by slashes, then a 12-hour time with AM or
		// PM.
		assertTrue(((TextView) front.findViewById(R.id.lastUpdated)).getText().toString()
				.matches("Updated: \\d\\d/\\d\\d/\\d\\d \\d{1,2}:\\d\\d [AP]M"));
		// RSS section: rows with and without an icon.
		FrontScreen.openSection(front, "World");
		assertEquals(R.id.cellWithImage, cellOf(FrontScreen.waitFor(front, "Talks resume on the river treaty")).getId());
		assertEquals(R.id.cellWithoutImage, cellOf(FrontScreen.waitFor(front, "Rail strike called off")).getId());
		// A gallery row counts its photos.
		FrontScreen.openSection(front, "Sports", "Football");
		TextView photos = cellOf(FrontScreen.waitFor(front, "Derby day in pictures")).findViewById(R.id.photoCount);
		assertEquals("2", photos.getText().toString());
		// A section with no stories says so.
		ContentServer.start().replies.put("/category/32", EMPTY);
		FrontScreen.openSection(front, "Sports", "Sports Plus");
		FrontScreen.waitFor(front, front.getString(R.string.noContent));
	}

	@Test
	public void pullAndRefreshButtonFetchTheSectionAgain() throws Exception {
		SectionFront front = FrontScreen.start();
		FrontScreen.openSection(front, "World");
		FrontScreen.waitFor(front, "Talks resume on the river treaty");
		// A one-item World feed makes the refreshed list recognisable by its new title.
		ContentServer.start().replies.put("/feeds/world.xml", "<rss><channel><item><guid>w204</guid>"
				+ "<title>Ferries sail again</title><pubDate>Thu, 17 Dec 2026 11:00:00 GMT</pubDate><paid>0</paid></item></channel></rss>");
		pull(front.findViewById(R.id.swipe_container));
		FrontScreen.waitFor(front, "Ferries sail again");

		ContentServer.start().replies.put("/category/32", EMPTY);
		FrontScreen.openSection(front, "Sports", "Sports Plus");
		FrontScreen.waitFor(front, front.getString(R.string.noContent));
		// With the override gone, the refresh button's fetch brings back the normal stories.
		ContentServer.start().replies.remove("/category/32");
		front.findViewById(R.id.refresh).performClick();
		FrontScreen.waitFor(front, "Plus: ratings for every player");
	}

	/**
	 * Drags the list down from its top, as a finger would. The host draws no frames, so the end of
	 * the spinner's animation, on which the layout starts the refresh, is delivered by hand.
	 */
	private static void pull(ViewGroup layout) throws Exception {
		// Every event carries the same time. The moves run from y 120 to 900 in 20-pixel steps, 40
		// moves in all, far below the starting point.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 900; y += 20) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		// onAnimationEnd is not public in View, so it is reached by reflection and sent to every
		// ImageView child of the layout.
		Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
		animationEnd.setAccessible(true);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ImageView) {
				animationEnd.invoke(layout.getChildAt(i));
			}
		}
	}

	@Test
	public void aTappedRowOpensItsStoryGalleryOrVideo() throws Exception {
		SectionFront front = FrontScreen.start();
		FrontScreen.openSection(front, "News");
		// ContentIdPosition indexes StoryView's static content list, so reading the title back
		// there confirms the right story was opened.
		Intent story = FrontScreen.tapStory(front, "Inside the council budget talks");
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals("Inside the council budget talks",
				StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());

		Intent gallery = FrontScreen.tapStory(front, "Winter market in pictures");
		assertEquals(PhotoViewer.class.getName(), gallery.getComponent().getClassName());
		assertEquals("Winter market in pictures", gallery.getStringExtra("AlbumTitle"));
		// The gallery's three photos are already in PhotoViewer's static list when the intent is
		// checked.
		assertEquals(3, PhotoViewer.mPhotoList.size());

		Intent video = FrontScreen.tapStory(front, "Video: snow clearing overnight");
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		// The video row is expected to pass index 3 and its section's label.
		assertEquals(3, video.getIntExtra("selected_video_index", -1));
		assertEquals("News", video.getStringExtra("section_label"));
	}
}
