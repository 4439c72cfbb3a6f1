/*
 * Runs the app through the launcher to the section front, opens a story and logs in from the
 * settings screen, then checks the event requests that the content server recorded. It checks that
 * the session-opening request came first and that the app-active, app-install, interests and login
 * events carry the session and the app name. It then sends two events whose values contain query
 * characters and checks they arrive percent-encoded.
 */
package com.calvabex.actionx;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.ads.AdUtilsTest;
import com.calvabex.activity.Settings;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionXTest {

	@Test
	public void aSessionIsOpenedAndAppArticleAndLoginEventsAreSentInIt() throws Exception {
		// The server keeps each ActionX request it gets in this list; clearing it leaves only this
		// test's requests.
		List<String> sent = ContentServer.start().actionx;
		sent.clear();
		SectionFront front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		View[] cell = new View[1];
		// Waits up to 20 seconds for a story cell to show in the section list.
		AppRunner.runUntil(() -> (cell[0] = AdUtilsTest.storyCell(front.findViewById(android.R.id.list))) != null, 20000);
		cell[0].performClick();
		// Opening the story should send the interests event checked below.
		AppRunner.follow(front, 10000);

		Activity settings = AppRunner.start(new Intent(front, Settings.class));
		((EditText) settings.findViewById(R.id.userName)).setText("reader");
		((EditText) settings.findViewById(R.id.password)).setText("read2026");
		settings.findViewById(R.id.login).performClick();

		String events = "/v2d?tok=telegraph-actionx-token&i=a:";
		// The session is read from preferences after the app has run, so it is the one the app
		// opened and put in its requests.
		String session = new ConfigPrefs.UserPrefs(front).getActionXSession();
		String app = "&s=" + session + "&a=The%20Example%20Courier:";
		// Waits for the login event first, as it is the last one the test's actions cause, before
		// checking the list as a whole.
		assertTrue(AppRunner.runUntil(() -> sent.stream().anyMatch(r -> r.contains(app + "login&i=u:reader")), 10000));
		// The first request is the bare token request that opens the session, with no events after
		// it.
		assertTrue(sent.toString(), sent.get(0).equals("/v2d?tok=telegraph-actionx-token") && session != null);
		assertTrue(sent.stream().anyMatch(r -> r.startsWith(events) && r.contains(app + "appActive&t=dm:s:")));
		assertTrue(sent.stream().anyMatch(r -> r.contains(app + "appInstall&t=dm:s:")));
		assertTrue(sent.stream().anyMatch(r -> r.contains(app + "v&t=interests:s:")));

		// A section name or customer id with characters that mean something in a query arrives whole.
		ActionX.logReadArticle(front, "Arts & Culture");
		ActionX.logCustomerLogin(front, "ann+news@example.com");
		// The space becomes %20 and the ampersand %26, so "Arts & Culture" arrives as
		// "Arts%20%26%20Culture" rather than being split into a new parameter.
		assertTrue(AppRunner.runUntil(() -> sent.stream().anyMatch(r -> r.endsWith(app + "v&t=interests:s:Arts%20%26%20Culture")), 10000));
		// The plus becomes %2B and the at sign %40, so the server cannot read the plus as a space.
		assertTrue(AppRunner.runUntil(() -> sent.stream().anyMatch(r -> r.endsWith(app + "login&i=u:ann%2Bnews%40example.com")), 10000));
	}
}
