/*
 * Checks the front's breaking-news and live-TV bars under Robolectric against the local content
 * server, whose feed replies a test can override. The first test replaces the breaking feed and
 * closes the bar. It then pauses and resumes the front so the bar fetches again, taps the newer
 * item, and checks the story screen that starts. The second test swaps in the static bar through a
 * Resources shadow and checks where its label highlight ends. The third checks the intent the
 * live-TV bar starts.
 */
package com.calvabex.alertbar;

import android.content.Intent;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.calvabex.activity.FrontScreen;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.mflib_common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import androidx.test.platform.app.InstrumentationRegistry;
import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The front's breaking-news and live-TV bars. */
@RunWith(RobolectricTestRunner.class)
public class AlertBarTest {
	@After
	public void clearReplies() throws Exception {
		// start returns the server the tests use, so clearing its replies drops the breaking-feed
		// override before the next test.
		ContentServer.start().replies.clear();
	}

	@Test
	public void breakingNewsBarShowsUpdatesOpensAndCloses() throws Exception {
		SectionFront front = FrontScreen.start();
		FrontScreen.waitFor(front, "Breaking: power restored across the city");

		// Two items, newest first. The newer title may appear only after the bar has fetched the
		// feed again.
		ContentServer.start().replies.put("/feeds/breaking.xml", "<rss><channel>"
				+ "<item><guid>b902</guid><title>Breaking: fog closes the harbour bridge</title><pubDate>Thu, 17 Dec 2026 12:00:00 GMT</pubDate><paid>0</paid></item>"
				+ "<item><guid>b901</guid><title>Breaking: power restored across the city</title><pubDate>Thu, 17 Dec 2026 11:00:00 GMT</pubDate><paid>0</paid></item>"
				+ "</channel></rss>");
		front.findViewById(android.R.id.closeButton).performClick();
		// Closing hides the whole bar layout. The check after the tap shows that the bar is
		// visible again once it reloads.
		assertEquals(View.GONE, front.findViewById(R.id.breakingNewsLayout).getVisibility());
		// The user leaves and comes back: the bar's timer starts again and finds the newer item.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(front);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(front);
		FrontScreen.waitFor(front, "Breaking: fog closes the harbour bridge").performClick();
		assertEquals(View.VISIBLE, front.findViewById(R.id.breakingNewsLayout).getVisibility());

		Intent story = FrontScreen.nextStarted(front);
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		// The ContentIdPosition extra indexes StoryView's content list. The -1 default would make
		// get throw if the extra were missing.
		assertEquals("Breaking: fog closes the harbour bridge",
				StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());
	}

	@Test
	@Config(shadows = StaticTicker.class)
	public void theStaticBarMarksItsWholeLabel() throws Exception {
		SectionFront front = FrontScreen.start();
		Spanned text = (Spanned) FrontScreen.waitFor(front, "Breaking: power restored across the city").getText();
		BackgroundColorSpan[] marked = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		// The first background span must end just after the " BREAKING NEWS" label, leading space
		// included, which puts its end at 14.
		assertEquals(" BREAKING NEWS".length(), text.getSpanEnd(marked[0]));
	}

	/** The app built with the static breaking-news bar in place of the scrolling ticker. */
	@Implements(Resources.class)
	public static class StaticTicker extends ShadowResources {
		@RealObject
		private Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			// Returns false for useScrollingTicker and the real value for every other boolean. The
			// real value is read through the @Direct reflector so the call does not re-enter this
			// shadow.
			return id != R.bool.useScrollingTicker && reflector(ResourcesReflector.class, real).getBoolean(id);
		}

		@ForType(Resources.class)
		interface ResourcesReflector {
			@Direct
			boolean getBoolean(int id);
		}
	}

	@Test
	public void liveTvBarPlaysTheStreamLive() throws Exception {
		SectionFront front = FrontScreen.start();
		FrontScreen.waitFor(front, "Courier Live: the morning show").performClick();
		Intent video = FrontScreen.nextStarted(front);
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("isLiveVideo", false));
		// The title and stream URL are expected to match the live item the bar showed and was
		// tapped.
		assertEquals("Courier Live: the morning show", video.getStringExtra("video_title"));
		assertEquals("https://localhost:8443/videos/clip.mp4", video.getStringExtra("video_url"));
	}
}
