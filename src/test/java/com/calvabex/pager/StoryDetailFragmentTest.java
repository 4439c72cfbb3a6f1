/*
 * Checks how the story page's WebViewClient routes tapped links. A mailto link leads to a SENDTO
 * intent. A "whiz:iframe-" link starts YouTubeVideoPlayer with the iframe tag as an extra. An
 * https link leads to a VIEW intent. Every tap must be overridden so the WebView itself never
 * loads the link.
 */
package com.calvabex.pager;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvabex.activity.StoryViewTest;
import com.calvabex.activity.YouTubeVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailFragmentTest {
	/** What tapping the link in the story's page starts. */
	private static Intent tap(FragmentActivity story, String url) {
		WebView web = StoryViewTest.webView(story);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client must claim the URL by returning true. The activity started in response is
		// then taken from the shadow's queue, which gives null when nothing was started.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		return shadowOf(story).getNextStartedActivity();
	}

	@Test
	public void linksOpenMailYouTubePlayerOrView() throws Exception {
		ContentServer.start();
		FragmentActivity story = StoryViewTest.openFirstStory();

		Intent mail = tap(story, "mailto:news@localhost");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:news@localhost"), mail.getData());

		String iframe = "<iframe src='https://www.youtube.com/embed/abc123'>";
		// The iframe HTML follows the prefix as-is, and the player is expected to receive it
		// unchanged in the iFrameHtmlTag extra.
		Intent video = tap(story, "whiz:iframe-" + iframe);
		assertEquals(YouTubeVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals(iframe, video.getStringExtra("iFrameHtmlTag"));

		Intent view = tap(story, "https://localhost:8443/pages/help.html");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://localhost:8443/pages/help.html"), view.getData());

		// With no email app on the device, a mailto link is still not loaded as a page.
		shadowOf(story.getApplication()).checkActivities(true);
		// The tap is still claimed, since tap asserts true, yet no activity is recorded. With
		// activity checking on, the SENDTO intent resolves to nothing.
		assertNull(tap(story, "mailto:news@localhost"));
	}
}
