/*
 * Robolectric tests of the launch path: the launcher intent is started and followed to the screen
 * it opens, with the content server started before each test. frontText waits for the section
 * front's list to fill, then gathers the text of every TextView under it through the recursive
 * collect. goOffline clears the shadow connectivity state, so a later launch sees no network. The
 * cached-sections test depends on running one online launch first to fill the cache that the
 * offline launch then reads.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	@Before
	public void startServer() throws Exception {
		// Started for every test; the offline tests still start it but cut the connection with
		// goOffline.
		ContentServer.start();
	}

	static String frontText(Activity front) throws Exception {
		ListView list = front.findViewById(android.R.id.list);
		// Polls up to 20 s for rows; if none appear, the collected text is empty and the caller's
		// contains check fails.
		AppRunner.runUntil(() -> list.getChildCount() > 0, 20000);
		StringBuilder texts = new StringBuilder();
		collect(list, texts);
		return texts.toString();
	}

	/**
	 * Depth-first walk: a TextView adds its text and a newline, a ViewGroup recurses into its
	 * children in order, and any other view adds nothing. For example, a row with title and time
	 * TextViews yields "title\ntime\n".
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void goOffline() {
		// Both the active network info and the network list are cleared, so a check through either
		// call finds no connection.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	@Test
	public void launcherOpensSectionFrontWithServerHeadlines() throws Exception {
		Activity front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		assertTrue(front instanceof SectionFront);
		assertTrue(frontText(front).contains("Talks resume on the river treaty"));
	}

	@Test
	public void offlineStartOpensCachedSections() throws Exception {
		// An online launch first fills the cache that the offline launch below must open from.
		AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		goOffline();
		Activity front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		assertTrue(front instanceof SectionFront);
		assertTrue(frontText(front).contains("Talks resume on the river treaty"));
	}

	@Test
	public void offlineStartWithNothingCachedSaysSoAndCloses() throws Exception {
		goOffline();
		Activity splash = AppRunner.start(AppRunner.launchIntent());
		// With no network and nothing cached, the splash finishes itself and a toast gives the
		// error.
		assertTrue(AppRunner.runUntil(splash::isFinishing, 10000));
		assertEquals("Error fetching data from server. Please try again later...", ShadowToast.getTextOfLatestToast());
	}
}
