/*
 * Checks that viewing, sharing and leaving a story, running a search, and opening a story photo
 * reach each analytics library the app uses; the test reads each library's recorded events back.
 * The front is built with an ActivityController so the test can later pause, stop and destroy it
 * to produce leaving events. Helpers find the first list cell whose content item has a given type
 * and follow the screen its tap opens. The tall screen qualifier lets more rows lay out at once.
 */
package com.calvabex.analytics;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.mflib_common.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.parsely.parselyandroid.ParselyTracker;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AnalyticsTest {
	/**
	 * The singleton collector's event strings live in one shared list. setUp clears it so the
	 * assertions see only this test's events.
	 */
	private final List<String> webtrends = WebtrendsDataCollector.getInstance().events;

	@Before
	public void setUp() throws Exception {
		ContentServer.start();
		webtrends.clear();
	}

	private static ActivityController<SectionFront> front() throws Exception {
		Activity splash = AppRunner.start(AppRunner.launchIntent());
		Intent[] next = new Intent[1];
		// Waits up to 30 s for the splash screen to start its next screen and captures that
		// intent, so the front can be built under a controller.
		AppRunner.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000);
		// setup runs create, start and resume, leaving the front resumed so that pause, stop and
		// destroy can move it out later.
		ActivityController<SectionFront> front = Robolectric.buildActivity(SectionFront.class, next[0]).setup();
		ListView list = front.get().findViewById(android.R.id.list);
		AppRunner.runUntil(() -> list.getChildCount() > 1, 20000);
		return front;
	}

	/** Taps the front's first item of the given type and returns the screen it opens. */
	private static <T extends Activity> T open(SectionFront front, String type) throws Exception {
		View[] cell = new View[1];
		AppRunner.runUntil(() -> (cell[0] = cell(front.findViewById(android.R.id.list), type)) != null, 20000);
		cell[0].performClick();
		return AppRunner.follow(front, 10000);
	}

	private static View cell(View v, String type) {
		// Depth-first search for the first view whose Integer tag indexes a
		// SectionFront.mContentList item of the given type. It returns null if no view matches.
		if (v.getTag() instanceof Integer && type.equals(SectionFront.mContentList.get((Integer) v.getTag()).getType())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View cell = cell(((ViewGroup) v).getChildAt(i), type);
			if (cell != null) {
				return cell;
			}
		}
		return null;
	}

	private boolean webtrendsGot(String event) {
		// Matches by prefix, so an expected event string can leave off trailing fields that vary
		// between runs.
		return webtrends.stream().anyMatch(e -> e.startsWith(event));
	}

	@Test
	public void startAStoryItsShareAndLeavingReachEachService() throws Exception {
		ComponentName mail = new ComponentName("com.android.email", "com.android.email.Share");
		// Registers an app that accepts ACTION_SEND with text/plain, so the share dialog lists an
		// app at position 0.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

		ActivityController<SectionFront> front = front();
		StoryView story = open(front.get(), "story");
		String url = story.getStoryUrl();
		story.findViewById(R.id.share).performClick();
		AppRunner.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog share = ShadowDialog.getLatestDialog();
		ListView apps = share.findViewById(R.id.custom_share_list);
		// Position 0 is the first listed app, the email app registered above.
		apps.performItemClick(null, 0, 0);
		// Taking the front through pause, stop and destroy produces the leaving events checked
		// below, such as exitForeground and the flush of the story URL.
		front.pause().stop().destroy();

		String title = front.get().getTitle().toString();
		assertTrue(webtrends.toString(), webtrendsGot("ScreenView [" + title + "/ScreenView, " + title + ", PageView"));
		assertTrue(webtrendsGot("CustomEvent [Article Viewed/Selection/event, Article Viewed/Selection] {url=" + url + "}"));
		assertTrue(webtrendsGot("CustomEvent [Email Share/event, Email Share] {url=" + url + "}"));
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(story).newTracker("UA-1000-1").hits;
		assertTrue(hits.toString(), hits.stream().anyMatch(h -> "screenview".equals(h.get("type")) && url.equals(h.get("screen"))));
		assertTrue(hits.stream().anyMatch(h -> "Social".equals(h.get("category")) && "Email Share".equals(h.get("action"))));
		List<String> comScore = com.comscore.Analytics.notices;
		// Only notices after the last "start" are checked, so notices left in the static list by
		// earlier sessions are ignored.
		assertTrue(comScore.toString(), comScore.subList(comScore.lastIndexOf("start"), comScore.size()).containsAll(List.of("enterForeground", "exitForeground")));
		assertEquals("My News", com.comscore.Analytics.getConfiguration().persistentLabels.get("My News"));
		assertTrue(ParselyTracker.sharedInstance().flushed.contains(url));
	}

	@Test
	public void aSearchAndAStoryPhotoReachWebtrends() throws Exception {
		SectionFront front = front().get();
		front.findViewById(R.id.sectionSelector_button).performClick();
		AppRunner.runUntil(() -> front.findViewById(R.id.search) != null, 5000);
		front.findViewById(R.id.search).performClick();
		AppRunner.runUntil(() -> front.findViewById(R.id.searchText) != null, 5000);
		EditText search = front.findViewById(R.id.searchText);
		search.setText("river");
		// IME_ACTION_SEARCH runs the search the same way the keyboard's search key would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The event carries this search's term.
		assertTrue(webtrends.toString(), webtrendsGot("SearchEvent [Search/SearchEvent, Search, Search, river, "));

		StoryView story = open(front, "story");
		View[] photo = new View[1];
		AppRunner.runUntil(() -> (photo[0] = story.findViewById(R.id.featureImage)) != null, 5000);
		photo[0].performClick();
		AppRunner.follow(story, 5000);
		// The photo event's leading fields vary, so it is matched by its prefix plus a fixed
		// middle part.
		assertTrue(webtrends.toString(), webtrends.stream().anyMatch(e -> e.startsWith("MediaEvent [") && e.contains("/MediaEvent, Multimedia_Photo, Multimedia_Photo, Media, ")));
	}
}
