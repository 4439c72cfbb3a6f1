/*
 * Drives the in-app web screen under Robolectric against a local content server that is started
 * before each test. The first test logs a user in through the user preferences and picks the
 * Classifieds section from the front's section selector. It then follows the screen that starts
 * and checks the loaded URL, the login headers sent with it, and the prev, next, refresh, back,
 * mailto and close controls through the WebView's shadow. The second test starts the screen
 * directly with a credits marker as its URL and checks that the credits string is loaded as data.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebkitTest {
	/**
	 * The URL the Classifieds section is expected to load. It is also pushed as the first history
	 * entry, so prev has a page to return to.
	 */
	private static final String CLASSIFIEDS = "https://localhost:8443/pages/classifieds.html";

	@Before
	public void startServer() throws Exception {
		// Started before each test so that the screens opened below can reach the localhost URLs
		// they load.
		ContentServer.start();
	}

	@Test
	public void webkitSectionSendsLoginHeadersAndNavigates() throws Exception {
		Activity front = StoryViewTest.openFront();
		// Logged in, as the login dialog leaves it.
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
		// These three values are the source of the headers asserted further down: the login name
		// returns as Whiz-Username and the logged-in flag as Whiz-Logged-In.
		prefs.setLoggedIn(true);
		prefs.setLoginName("subscriber");
		prefs.setPassword("plus2026");
		front.findViewById(R.id.sectionSelector_button).performClick();
		// The section list fills after the selector opens, so this waits up to 3000 ms for a view
		// that shows the label.
		AppRunner.runUntil(() -> StoryViewTest.find(front.getWindow().getDecorView(), "Classifieds") != null, 3000);
		View row = StoryViewTest.find(front.getWindow().getDecorView(), "Classifieds");
		// find returns the label's own view, which may sit inside nested row layouts. Climbing
		// parents until a ListView is the direct parent yields the row view that performItemClick
		// and getPositionForView expect.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView sections = (ListView) row.getParent();
		sections.performItemClick(row, sections.getPositionForView(row), 0);
		Activity webkit = AppRunner.follow(front, 3000);

		assertEquals("Classifieds", ((TextView) webkit.findViewById(android.R.id.title)).getText().toString());
		WebView web = webkit.findViewById(R.id.webkit);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(CLASSIFIEDS, shadow.getLastLoadedUrl());
		Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
		// The Authorization value is compared as a fixed literal, so changing the login name or
		// password above means changing this string too.
		assertEquals("Basic c3Vic2NyaWJlcjpwbHVzMjAyNg==", headers.get("Authorization"));
		assertEquals("subscriber", headers.get("Whiz-Username"));
		assertEquals("true", headers.get("Whiz-Logged-In"));

		// The page and a link followed from it, in the WebView's history.
		shadow.pushEntryToHistory(CLASSIFIEDS);
		// Two entries make the history two pages long with the help page current, so prev can go
		// back and next can go forward again.
		shadow.pushEntryToHistory("https://localhost:8443/pages/help.html");
		webkit.findViewById(R.id.prev).performClick();
		assertEquals(CLASSIFIEDS, web.getOriginalUrl());
		webkit.findViewById(R.id.next).performClick();
		assertEquals("https://localhost:8443/pages/help.html", web.getOriginalUrl());
		webkit.findViewById(R.id.refresh).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		// Back on the followed link returns to the first page; the screen stays.
		webkit.onBackPressed();
		assertEquals(CLASSIFIEDS, web.getOriginalUrl());
		assertFalse(webkit.isFinishing());
		// A mailto link with no email app on the device is not loaded as a page.
		shadowOf(webkit.getApplication()).checkActivities(true);
		// True means the WebViewClient handled the mailto URL itself instead of letting the
		// WebView load it.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:classifieds@localhost"));
		webkit.findViewById(android.R.id.closeButton).performClick();
		assertTrue(webkit.isFinishing());
	}

	@Test
	public void creditsShowTheCreditsText() throws Exception {
		// As Settings opens the credits.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webkit.class);
		// With this marker as its URL, the screen loads the credits string as inline data, which
		// is why the last assertion reads getLastLoadData and not a loaded URL.
		intent.putExtra("WebKitUrl", "__CREDITS__");
		intent.putExtra("Title", "Licenses");
		Activity webkit = AppRunner.start(intent);
		assertEquals("Licenses", ((TextView) webkit.findViewById(android.R.id.title)).getText().toString());
		assertEquals(webkit.getString(R.string.credits_details),
				shadowOf((WebView) webkit.findViewById(R.id.webkit)).getLastLoadData().data);
	}
}
