/*
 * Opens the first story, moves the StoryView pager to a story that has photos and a video, and
 * checks its media strip. The feature image and video must be visible, and the counter must read
 * "1 of 3" and become "3 of 3" after moving to the third item. Tapping the strip item that shows a
 * play icon starts MediaViewer with that item's index and the story title. MediaViewer then
 * forwards to VideoViewer with the clip and its share link, and finishes itself.
 */
package com.calvabex.pager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewTest;
import com.calvabex.activity.VideoViewer;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryMediaFragmentTest {
	private static final String STORY = "Harbour bridge reopens after repairs";

	@Test
	public void mediaStripShowsPhotosAndVideoAndOpensTheViewer() throws Exception {
		ContentServer.start();
		FragmentActivity story = StoryViewTest.openFirstStory();
		int index = 0;
		// Linear search for the story's position in StoryView's content list. If the title is
		// absent, get throws once the index passes the end.
		while (!StoryView.getContentList().get(index).getTitle().equals(STORY)) {
			index++;
		}
		((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(index);
		// Waits up to 5000 ms for the page HTML to mention the title, so the views read next
		// belong to that story. The result is not asserted.
		AppRunner.runUntil(() -> StoryViewTest.html(story) != null && StoryViewTest.html(story).contains(STORY), 5000);

		View page = StoryViewTest.page(story).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.featureImageLayout).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.video).getVisibility());
		TextView count = page.findViewById(R.id.photoCount);
		assertEquals("1 of 3", count.getText().toString());
		ViewPager strip = page.findViewById(R.id.mediaPager);
		// Index 2 is the third item, so the counter should read "3 of 3".
		strip.setCurrentItem(2);
		// The condition is never true, so this simply lets 300 ms of queued work run, giving the
		// strip time to settle and the counter time to update.
		AppRunner.runUntil(() -> false, 300);
		assertEquals("3 of 3", count.getText().toString());

		View video = null;
		// The video item is found by its visible play icon. If several children match, the last
		// one is kept; if none match, the click below fails on null.
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (strip.getChildAt(i).findViewById(R.id.playIcon).getVisibility() == View.VISIBLE) {
				video = strip.getChildAt(i);
			}
		}
		video.findViewById(R.id.featureImage).performClick();
		Intent viewer = shadowOf(story).getNextStartedActivity();
		assertEquals(MediaViewer.class.getName(), viewer.getComponent().getClassName());
		// mediaIndex 2 matches the strip position chosen above; -1 is the value returned if the
		// extra is missing.
		assertEquals(2, viewer.getIntExtra("mediaIndex", -1));
		assertEquals(STORY, viewer.getStringExtra("storyTitle"));

		// The viewer plays a single video at once, and passes on the clip's own share link.
		Activity mediaViewer = AppRunner.start(viewer);
		Intent player = shadowOf(mediaViewer).getNextStartedActivity();
		assertEquals(VideoViewer.class.getName(), player.getComponent().getClassName());
		assertEquals("https://localhost:8443/videos/clip.mp4", player.getStringExtra("video_url"));
		assertEquals("https://localhost:8443/pages/story.html?id=1001v", player.getStringExtra("share_url"));
		// A finishing MediaViewer shows that it handed off to the player and closed itself rather
		// than staying open.
		assertTrue(mediaViewer.isFinishing());
	}
}
