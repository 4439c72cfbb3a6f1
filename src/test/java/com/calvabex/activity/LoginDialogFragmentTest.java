/*
 * Drives the login dialog from three places: the stub link of a locked paid story, the settings
 * tab's login button, and a direct showLoginPage call. Login state is read back through a
 * UserPrefs on the test application, and subscription state through ProductsTable. Results that
 * appear only after later app work are awaited with AppRunner.runUntil, whose boolean result says
 * whether the condition came true within the timeout.
 */
package com.calvabex.activity;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.calvabex.AppRunner;
import com.calvabex.database.ProductsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {
	/**
	 * Built on the test application, so it reads and writes the same stored preferences as the
	 * app; JUnit makes a fresh instance for each test.
	 */
	private final ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());

	@Test
	public void subscriberLogsInFromTheLockedStoryAndReadsItsBody() throws Exception {
		SectionFront front = AccountScreens.startInNews();
		// With the free views used up, the paid story shows its locked stub instead of its body.
		AccountScreens.useUpFreeViews();
		AccountScreens.tap(front, AccountScreens.FREE_STORY);
		StoryView story = AccountScreens.open(StoryView.class);
		// The paid story is a neighbouring page of the StoryView opened on the free story; its
		// WebView holds the stub with the log-in link.
		WebView stub = AccountScreens.page(story, AccountScreens.PAID_STORY).findViewById(R.id.webView);
		// The reader taps the stub's "Log in" link.
		shadowOf(stub).getWebViewClient().shouldOverrideUrlLoading(stub, "whiz:_login_activity_");

		LoginDialogFragment login = AccountScreens.loginDialog(story);
		AccountScreens.logIn(login.getView(), "subscriber", "plus2026");
		// The dialog's fragment leaves the manager once the login succeeds.
		assertTrue(AppRunner.runUntil(() -> story.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) == null, 10000));
		ProductsTable products = new ProductsTable();
		// && short-circuits, so a failed readProductList fails the assert without asking about the
		// product.
		assertTrue(products.readProductList() && products.isSubscribedProduct("PLUS"));
		// The paid page reloads with its body once the subscription is known.
		assertTrue(AppRunner.runUntil(() -> AccountScreens.findPage(story, "nine hours") != null, 10000));
	}

	@Test
	public void fromSettingsAnEmptyFieldIsRefusedAndAWrongPasswordShowsTheServersMessage() throws Exception {
		SectionFront front = AccountScreens.startInNews();
		AccountScreens.openSettingsTab(front);
		front.findViewById(R.id.login).performClick();
		View form = AccountScreens.loginDialog(front).getView();

		AccountScreens.logIn(form, "subscriber", "");
		// An empty password is refused by a toast without waiting on the server.
		assertTrue(AppRunner.runUntil(() -> "Please enter password.".equals(ShadowToast.getTextOfLatestToast()), 5000));
		AccountScreens.logIn(form, "subscriber", "wrong");
		// A wrong password brings the server's message as a toast; the user stays logged out and
		// the login button is enabled again for another try.
		assertTrue(AppRunner.runUntil(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(prefs.isLoggedIn());
		assertTrue(form.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void onAPhoneTheDialogStaysFullScreenOnRotationAndLogoutShowsOnlyTheConfiguredLinks() throws Exception {
		SectionFront front = AccountScreens.startInNews();
		// Logging the user in before the dialog opens puts it in its logout state, so the login
		// button click below logs out.
		prefs.setLoggedIn(true);
		prefs.setLoginName("subscriber");
		// A publication with no forgot-password page.
		front.getSharedPreferences("WHIZ_APP_PREFS", 0).edit().putString("forgot_password_url", "").commit();
		front.showLoginPage(true);
		LoginDialogFragment login = AccountScreens.loginDialog(front);
		// Replays a configuration change with the current configuration, as a rotation would; the
		// window must stay MATCH_PARENT in both directions.
		front.onConfigurationChanged(front.getResources().getConfiguration());
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, login.getDialog().getWindow().getAttributes().width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, login.getDialog().getWindow().getAttributes().height);

		View form = login.getView();
		form.findViewById(R.id.login).performClick();
		assertFalse(prefs.isLoggedIn());
		// After logout the user name fields show again, while forgot-password and social login
		// stay GONE because neither is configured.
		assertEquals(View.VISIBLE, form.findViewById(R.id.userNameLayout).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.forgotPassword).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.socialLoginLayout).getVisibility());
	}

	@Test
	public void logoutClearsTheLoginAndProductsAndLocksPaidContentAgain() throws Exception {
		SectionFront front = AccountScreens.startInNews();
		AccountScreens.useUpFreeViews();
		AccountScreens.openSettingsTab(front);
		Button button = front.findViewById(R.id.login);
		button.performClick();
		AccountScreens.logIn(AccountScreens.loginDialog(front).getView(), "subscriber", "plus2026");
		// The settings button label flips to "Log Out" once the login completes.
		assertTrue(AppRunner.runUntil(() -> "Log Out".equals(button.getText().toString()), 10000));

		// A second click logs out: the login flag and the stored product list are cleared, and the
		// label returns to the login string.
		button.performClick();
		assertFalse(prefs.isLoggedIn());
		assertFalse(new ProductsTable().readProductList());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login), button.getText().toString());
		AccountScreens.tap(front, AccountScreens.FREE_STORY);
		String paid = AccountScreens.html(AccountScreens.page(AccountScreens.open(StoryView.class), AccountScreens.PAID_STORY));
		// The free views were used up earlier, so after logout the paid page is locked again.
		assertFalse(paid.contains("nine hours"));
	}
}
