/*
 * Tests the menu's settings tab and the pages it leads to. These cover text size and update
 * interval, the about page on phone and tablet, the feedback mail, the rating dialog, and rows
 * that open web pages. openMenu launches the whole app through AppRunner and taps the section
 * selector until the menu fragment exists; openSettings then picks the settings tab. The click
 * helpers tap a view, idle the main looper and return the next activity the front started, so a
 * test can check the intent each tap produced. Text size is verified through the zoom that the
 * story page and the about page apply.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/** Starts the app and opens its menu (SettingsPage) over the section front. */
	public static SectionFront openMenu() throws Exception {
		// Starting the server first gives the app's fetches something to answer them.
		ContentServer.start();
		// Follows the launch through to the section front, allowing thirty seconds.
		SectionFront front = AppRunner.follow(AppRunner.start(AppRunner.launchIntent()), 30000);
		// The front ignores taps while it loads; tap again until the menu shows.
		AppRunner.runUntil(() -> {
			front.findViewById(R.id.sectionSelector_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each try idles the looper so the click's fragment transaction has run before the
			// check.
			return front.findViewById(R.id.fragment_container) != null;
		}, 20000);
		return front;
	}

	private static SectionFront openSettings() throws Exception {
		SectionFront front = openMenu();
		front.findViewById(R.id.setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return front;
	}

	private static Intent click(Activity activity, int id) {
		return click(activity, activity.findViewById(id));
	}

	private static Intent click(Activity activity, View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the tap started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}


	@Test
	public void settingsTabSetsTextSizeAndUpdateInterval() throws Exception {
		SectionFront front = openSettings();
		assertEquals("Telegraph", ((TextView) front.findViewById(R.id.appName)).getText().toString());
		assertEquals("Version 1.0", ((TextView) front.findViewById(R.id.versionNo)).getText().toString());
		((SeekBar) front.findViewById(R.id.seekBar)).setProgress(4);
		((EditText) front.findViewById(R.id.refrershCnt)).setText("30");
		// Once 30 is entered, a time 20 minutes back is expected not to need an update.
		assertFalse(Utils.isUpdateNeeded(System.currentTimeMillis() - 20 * 60000L));

		// Back closes the menu. The row is then found and climbed to the view tagged with an
		// Integer, which is the view that handles clicks.
		front.onBackPressed();
		SplashScreenTest.frontText(front);
		View row = StoryViewTest.find(front.findViewById(android.R.id.list), "Talks resume on the river treaty");
		while (!(row.getTag() instanceof Integer)) {
			row = (View) row.getParent();
		}
		View tapped = row;
		Intent[] open = new Intent[1];
		// As in openMenu, the tap is repeated until it starts an activity. The one-slot array
		// carries the intent out of the lambda.
		AppRunner.runUntil(() -> (open[0] = click(front, tapped)) != null, 10000);
		StoryView story = AppRunner.start(open[0]);
		// The page sets its text size just before it loads the story's HTML.
		assertTrue(AppRunner.runUntil(() -> StoryViewTest.html(story) != null, 10000));
		assertEquals(160, StoryViewTest.webView(story).getSettings().getTextZoom());
	}

	@Test
	public void aboutShowsConfigTextAtChosenSizeAndLogoOpensWebkit() throws Exception {
		SectionFront front = openSettings();
		((SeekBar) front.findViewById(R.id.seekBar)).setProgress(3);
		click(front, R.id.aboutApp);
		WebView about = front.findViewById(R.id.aboutText);
		assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("sample publication served by the local content server"));
		assertEquals(140, about.getSettings().getTextZoom());
		Intent web = click(front, R.id.whizLogo);
		assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.vendor.example", web.getStringExtra("WebKitUrl"));
		click(front, R.id.close);
		// Close removes the about page from the front.
		assertNull(front.findViewById(R.id.aboutText));
	}

	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp")
	public void aboutOnTabletShowsDialog() throws Exception {
		SectionFront front = openSettings();
		click(front, R.id.aboutApp);
		AboutDialogFragment about = (AboutDialogFragment) front.getSupportFragmentManager().findFragmentByTag("ABOUT_DIALOG_FRAGMENT");
		WebView text = about.getDialog().findViewById(R.id.aboutText);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("sample publication"));
		about.getDialog().findViewById(R.id.close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After close, the dialog is either gone or no longer showing.
		assertTrue(about.getDialog() == null || !about.getDialog().isShowing());
	}

	private static RateFeedback rateFeedback(SectionFront front) {
		return (RateFeedback) front.getSupportFragmentManager().findFragmentByTag("RATE_FEEDBACK");
	}

	@Test
	public void feedbackAndTheThirdStartsRateFeedbackMailTheFeedbackAddress() throws Exception {
		SectionFront front = openSettings();
		Intent mail = click(front, R.id.feedback);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("The Example Courier Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The launch in openSettings counts as the first start and this FrontScreen.start as the
		// second; neither shows the rating dialog, but the third start does.
		assertNull(rateFeedback(front));
		assertNull(rateFeedback(FrontScreen.start()));
		front = FrontScreen.start();
		RateFeedback rate = rateFeedback(front);
		((EditText) rate.getDialog().findViewById(R.id.ratingFeedback)).setText("Bigger photos, please.");
		rate.getDialog().findViewById(R.id.rateSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		mail = shadowOf(front).getNextStartedActivity();
		assertEquals("feedback@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail's text begins with what was typed into the dialog.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bigger photos, please."));
		assertTrue(rate.getDialog() == null || !rate.getDialog().isShowing());
		// Once feedback has been sent, a later start shows no rating dialog.
		assertNull(rateFeedback(FrontScreen.start()));
	}

	@Test
	public void pageRowsOpenWebkitAndHideWithoutAddress() throws Exception {
		SectionFront front = openSettings();
		int[] rows = {R.id.forgotPassword, R.id.terms, R.id.privacyPolicy, R.id.loginHelp, R.id.faq, R.id.credits};
		// Expected ends of each row's address, in row order. The credits page's Webkit then loads
		// local text.
		String[] urls = {"#password", "#terms", "#privacy", "#login", "#faq", "__CREDITS__"};
		Intent web = null;
		for (int i = 0; i < rows.length; i++) {
			web = click(front, rows[i]);
			assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
			assertTrue(web.getStringExtra("WebKitUrl").endsWith(urls[i]));
		}
		// The loop leaves the credits row's intent in web.
		Webkit credits = AppRunner.start(web);
		assertTrue(shadowOf((WebView) credits.findViewById(R.id.webkit)).getLastLoadData().data.contains("Telegraph news app."));

		// An empty FAQ address in preferences hides the FAQ row once the settings tab is shown
		// again.
		front.getSharedPreferences("WHIZ_APP_PREFS", 0).edit().putString("faq_url", "").commit();
		front.findViewById(R.id.setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, front.findViewById(R.id.faq).getVisibility());
	}
}
