/*
 * Passes notification-opened intents, built from push payloads, to IntentReceiver and checks where
 * they lead. A payload with a story XML URL opens StoryViewForPush, whose page loads the story and
 * supports saving, font size, sharing and handling a login link. A payload with a story page URL
 * opens StoryView at that story even after SectionFront's static lists are cleared. Before each
 * test, setUp starts the content server and brings UAirship up.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.activity.StoryViewTest;
import com.calvabex.mflib_common.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {
	private static final String STORY = "Harbour bridge reopens after repairs";
	/**
	 * Set in setUp; used as the context for the receiver and for reading started activities from
	 * its shadow.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		ContentServer.start();
		app = RuntimeEnvironment.getApplication();
		// The push service is up.
		UAirship.takeOff(app, new AirshipConfigOptions.Builder().build(), airship -> {});
	}

	/** Opens a notification carrying the given payload while the app runs, and starts the activity it leads to. */
	private Activity open(String key, String value) throws Exception {
		Bundle push = new Bundle();
		push.putString(key, value);
		// The payload Bundle travels as the EXTRA_PUSH extra of an ACTION_NOTIFICATION_OPENED
		// intent, which is the shape the receiver is fed here.
		new IntentReceiver().onReceive(app, new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra(AirshipReceiver.EXTRA_PUSH, push));
		Intent[] next = new Intent[1];
		// Polls for up to 10000 ms. Each check takes the next started intent off the queue, so
		// intents for SectionFront or without a component are discarded until some other activity
		// appears. The array lets the lambda hand that intent out. If nothing qualifies in time,
		// next[0] may be null or one of the skipped intents.
		AppRunner.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && !next[0].getComponent().getClassName().equals(SectionFront.class.getName()), 10000);
		return AppRunner.start(next[0]);
	}

	@Test
	public void storyXmlOpensPushStoryWithSaveFontAndShare() throws Exception {
		StoryViewTest.installShareApps();
		StoryViewTest.openFront();
		Activity activity = open("whizStoryXmlUrl", "https://localhost:8443/feeds/push.xml");
		assertTrue(activity instanceof StoryViewForPush);
		FragmentActivity story = (FragmentActivity) activity;
		AppRunner.runUntil(() -> StoryViewTest.html(story) != null, 10000);
		assertTrue(StoryViewTest.html(story).contains(STORY));
		assertTrue(StoryViewTest.html(story).contains("The harbour bridge reopened to traffic this morning."));

		story.findViewById(R.id.save).performClick();
		assertTrue(StoryViewTest.savedTitles().contains(STORY));
		// Save toggles: the first click adds the title to the saved list and the second removes
		// it.
		story.findViewById(R.id.save).performClick();
		assertFalse(StoryViewTest.savedTitles().contains(STORY));

		story.findViewById(R.id.fontSize).performClick();
		assertEquals(View.VISIBLE, story.findViewById(R.id.fontSettings).getVisibility());
		((SeekBar) story.findViewById(R.id.seekBar)).setProgress(5);
		assertEquals(180, StoryViewTest.webView(story).getSettings().getTextZoom());

		Intent sent = StoryViewTest.shareToGmail(story);
		// The shared text has the title, the story's page link and a closing "Sent from" line,
		// separated by blank lines.
		assertEquals("Title:\n" + STORY + "\n\nLink:\nhttps://localhost:8443/pages/story.html?id=1001\n\n(Sent from The Example Courier)",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		// A login link in the page is handled here too (it does not take the host for a StoryView).
		WebView web = StoryViewTest.webView(story);
		// Returning true means the client handles the login link itself instead of letting the
		// WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/login/_login_activity_"));
	}

	@Test
	public void storyUrlOpensThePagerAtItWhenTheFrontIsGone() throws Exception {
		StoryViewTest.openFront();
		// The app is showing, but its process was restarted: the front's lists are gone.
		SectionFront.mSection = null;
		SectionFront.mContentList = null;
		Activity activity = open("whizurl", "https://localhost:8443/pages/story.html?id=1001");
		assertTrue(activity instanceof StoryView);
		FragmentActivity story = (FragmentActivity) activity;
		AppRunner.runUntil(() -> StoryViewTest.html(story) != null, 10000);
		// The activity must stay open, showing that StoryView copes with the cleared lists instead
		// of closing.
		assertFalse(story.isFinishing());
		assertTrue(StoryViewTest.html(story).contains(STORY));
	}
}
