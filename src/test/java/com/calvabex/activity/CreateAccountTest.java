/*
 * Tests the create-account and link-account screens against the content server. Each test starts
 * the app from its launcher, so the server runs, then starts CreateAccount directly. Fields are
 * filled by view id or by position and submitted with a click. Results are checked through the
 * latest toast, the visible layout, finishing state, result code and the last POST the server
 * recorded.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calvabex.AppRunner;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
	private static CreateAccount startCreateAccount() throws Exception {
		AccountScreens.start();
		// Starts the screen straight from an intent instead of going through the app's menus.
		return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), CreateAccount.class));
	}

	private static void submit(CreateAccount form, String email, String user, String password, String again) {
		// Values line up by index with the ids below: first name, last name, email, user name,
		// password, repeated password.
		String[] values = { "Ann", "Lee", email, user, password, again };
		int[] ids = { R.id.firstName, R.id.lastName, R.id.email, R.id.userName, R.id.password, R.id.verifyPassword };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		form.findViewById(R.id.createAccount).performClick();
	}

	private static boolean toast(String text) throws InterruptedException {
		// Compares only the latest toast, so each call waits up to 10 seconds for a toast with
		// this exact text.
		return AppRunner.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void aBadEmailOrTwoDifferentPasswordsAreRefusedBeforeAnyRequest() throws Exception {
		CreateAccount form = startCreateAccount();
		// Counts the POSTs so far, so the test can later show the refused submissions sent
		// nothing.
		int posts = ContentServer.start().posts.size();
		// The email has no at sign.
		submit(form, "ann.example.com", "ann", "pw", "pw");
		assertTrue(toast("Please enter a valid email address"));
		submit(form, "ann@example.com", "ann", "pw", "pw2");
		assertTrue(toast("Passwords do not match!"));
		// An unchanged count means neither refused form reached the server.
		assertEquals(posts, ContentServer.start().posts.size());
	}

	@Test
	public void theFormPostsToTheCreateAccountApiAndShowsTheServersAnswer() throws Exception {
		CreateAccount form = startCreateAccount();
		submit(form, "ann@example.com", "reader", "pw", "pw");
		// "reader" is a user name the server already knows, and after its refusal the form stays
		// on screen.
		assertTrue(toast("That user name is taken."));
		assertEquals(View.VISIBLE, form.findViewById(R.id.createAccountLayout).getVisibility());

		// The nanosecond clock gives a user name the server has not seen before.
		String user = "ann" + System.nanoTime();
		// Sets a known device id, so the POST can be checked for it below.
		Settings.Secure.putString(form.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d4e6b7a8");
		submit(form, "ann@example.com", user, "pw", "pw");
		assertTrue(toast("Your account has been created."));
		assertEquals(View.VISIBLE, form.findViewById(R.id.successMessageLayout).getVisibility());
		// The last POST the server recorded is the one this submit made.
		String post = ContentServer.start().posts.get(ContentServer.start().posts.size() - 1);
		assertTrue(post, post.startsWith("/account/create ") && post.contains("username=" + user));
		// The server is told which device the account was made on.
		assertTrue(post, post.contains("device=5f2a9c01d4e6b7a8"));
	}

	private static void link(LinkAccount link, String user, String password) {
		// LinkAccount's form is read by position: the first child of the content view holds the
		// user field, the password field and the button, in that order.
		ViewGroup fields = (ViewGroup) ((ViewGroup) link.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText(user);
		((EditText) fields.getChildAt(1)).setText(password);
		fields.getChildAt(2).performClick();
	}

	@Test
	public void linkAccountOpensFromTheCreateAccountScreenAndSendsTheReceiptWithTheAccount() throws Exception {
		CreateAccount form = startCreateAccount();
		form.findViewById(R.id.linkAccount).performClick();
		// Tapping the link closes the create-account screen as it starts LinkAccount.
		assertTrue(form.isFinishing());
		// Finds the LinkAccount start among the app's started intents and starts it as a device
		// would.
		LinkAccount link = AccountScreens.open(LinkAccount.class);
		link(link, "subscriber", "wrong");
		assertTrue(toast("Wrong user name or password."));
		// A refused link keeps the screen open so the user can try again.
		assertFalse(link.isFinishing());

		link(link, "subscriber", "plus2026");
		assertTrue(toast("Your subscription is now linked to your account."));
		assertTrue(link.isFinishing());
		// A successful link finishes with RESULT_OK for the activity that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
		String post = ContentServer.start().posts.get(ContentServer.start().posts.size() - 1);
		assertTrue(post, post.startsWith("/account/receipt ") && post.contains("username=subscriber") && post.contains("receipt="));
	}
}
