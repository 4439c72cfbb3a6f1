/*
 * Robolectric tests of the Settings screen: inline log-in and log-out, the About fragment, the
 * help links, the buy button, returning a result to a caller, and restoring a subscription. Each
 * test goes through startSettings. It first runs the account-screen start and, when asked, sets
 * the restore flag in user preferences. Then it launches Settings, adding a caller class as an
 * extra when one is given. The prefs field reads and writes those user preferences, so tests can
 * seed the subscription state and check the log-in and subscription state the screen leaves
 * behind.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Built on the Robolectric application, so it sees the preference values the app writes during
	 * each test.
	 */
	private final ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());

	private Settings startSettings(Class<?> caller, boolean storeHoldsSubscription) throws Exception {
		AccountScreens.start();
		if (storeHoldsSubscription) {
			// Waiting on a condition that never holds just lets the 1000 ms pass, so the store
			// query has finished before the flag below is written.
			AppRunner.runUntil(() -> false, 1000); // the start's store query is done
			prefs.setRestoreSubscription(true); // as that query leaves it when the store holds a subscription
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Settings.class);
		// With a null caller no extra is added; the caller test below expects Settings to finish
		// with RESULT_OK once log-in succeeds.
		if (caller != null)
			intent.putExtra("CallerActivity", caller);
		return AppRunner.start(intent);
	}

	@Test
	public void logsInAndOutInlineAndOpensAboutHelpLinksAndBuy() throws Exception {
		// No caller, so Settings stays open after log-in and the same screen can log out again.
		Settings settings = startSettings(null, false);
		TextView prompt = settings.findViewById(R.id.loginPrompt);
		AccountScreens.logIn(settings.getWindow().getDecorView(), "subscriber", "plus2026");
		// Log-in completes asynchronously, so this polls up to 10 s for the prompt to name the
		// user.
		assertTrue(AppRunner.runUntil(() -> "Logged in as: subscriber".equals(prompt.getText().toString()), 10000));
		// Log-in must also have left a readable product list in the database.
		assertTrue(new ProductsTable().readProductList());
		// When logged in, the same login button logs out and the prompt goes back to its default
		// string.
		settings.findViewById(R.id.login).performClick();
		assertFalse(prefs.isLoggedIn());
		assertEquals(settings.getString(R.string.settings_login_prompt), prompt.getText().toString());

		settings.findViewById(R.id.aboutApp).performClick();
		// The About fragment is added through a posted transaction, so the main looper must idle
		// before it can be found.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment about = settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(about instanceof AboutFragment);
		assertEquals("The Example Courier", ((TextView) about.getView().findViewById(R.id.pubName)).getText().toString());
		about.getView().findViewById(R.id.close).performClick();
		assertFalse(about.isAdded());

		settings.findViewById(R.id.terms).performClick();
		// Each help link starts Webkit with its page anchor in the WebKitUrl extra, which is
		// waited for up to 2 s.
		assertEquals("https://localhost:8443/pages/help.html#terms", AccountScreens.started(Webkit.class, 2000).getStringExtra("WebKitUrl"));
		settings.findViewById(R.id.loginHelp).performClick();
		assertEquals("https://localhost:8443/pages/help.html#login", AccountScreens.started(Webkit.class, 2000).getStringExtra("WebKitUrl"));
		settings.findViewById(R.id.buySubButton).performClick();
		// Buy starts the subscription prompt with Settings itself as its CallerActivity.
		assertEquals(Settings.class, AccountScreens.started(SubscriptionPromptWebview.class, 2000).getSerializableExtra("CallerActivity"));
	}

	@Test
	public void startedByACallerItReturnsOkOnceLoggedIn() throws Exception {
		Settings settings = startSettings(StoryView.class, false);
		AccountScreens.logIn(settings.getWindow().getDecorView(), "reader", "read2026");
		// With a caller set, Settings closes itself after log-in; the test waits for isFinishing
		// before it reads the result code.
		assertTrue(AppRunner.runUntil(settings::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void restoreMarksTheUserSubscribedToFreeContentAfterItsWait() throws Exception {
		Settings settings = startSettings(null, true);
		// With the restore flag set at start, the restore button comes up enabled.
		assertTrue(settings.findViewById(R.id.restoreSubButton).isEnabled());
		settings.findViewById(R.id.restoreSubButton).performClick();
		// The click alone changes nothing; the change follows a wait of about 2 s and a dialog.
		assertFalse(prefs.isSubscribedToFreeContent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After the 2 s wait a dialog shows, and its negative button completes the restore.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets 200 ms pass for the preference write before checking it.
		AppRunner.runUntil(() -> false, 200);
		assertTrue(prefs.isSubscribedToFreeContent());
		// Once the user counts as subscribed, the login section is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.loginLayout).getVisibility());
	}
}
