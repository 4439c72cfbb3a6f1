/*
 * Runs the settings screen: it shows or hides menu rows from app prefs and subscription flags, and
 * handles login, logout, a subscription restore, and links to web pages, email and other screens.
 * onCreate builds the prefs objects, then setupUI and initLoginScreen lay out the rows. onResume
 * re-checks the subscription and account-link state each time the screen returns. Clicks go
 * through onClick to helpers that start other activities. Login runs on a background thread and
 * reports back through onLoginResponseReceived, which stores the credentials and updates the UI on
 * the UI thread. When a CallerActivity extra was passed, a successful restore, or a login with
 * downloaded subscription details, ends the screen with RESULT_OK.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.ComScoreAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

/**
 * Implements the Settings screen.
 */
public class Settings extends MFActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		LoginManager.LoginResponseListener {
	/**
	 * Request code for the feedback email; onActivityResult matches it to show the success toast,
	 * and sendEmail uses it to pick the subject and chooser title.
	 */
	private final int REQ_CODE_SEND_FEEDBACK = 1;
	/**
	 * Second email request code; it is accepted in onActivityResult and gives the " Support
	 * Request" subject in sendEmail.
	 */
	private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;

	/**
	 * Re-created in onResume as well as in onCreate, so the subscription checks there read a fresh
	 * instance.
	 */
	private ConfigPrefs.UserPrefs mUserPrefs = null;
	private ConfigPrefs.AppPrefs mAppPrefs = null;

	/**
	 * The class sent in the "CallerActivity" extra. When it is non-null, a successful restore or
	 * login calls setResult(RESULT_OK) and finishes. When it is null, the banner acts as a close
	 * button.
	 */
	private Class<?> mCallerActivity;
	/**
	 * Decides whether the login button logs in or logs out. It is set to true in initLoginScreen
	 * or after a successful response, and cleared only at the end of logout. It is also read from
	 * the login thread and from response callbacks.
	 */
	private boolean mIsLoggedIn; // a cache value

	/**
	 * The prefs must exist before setupUI and initLoginScreen, because both read them.
	 * initLoginScreen runs second, so its enable and disable calls win over those in setupUI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		mCallerActivity = (Class<?>) getIntent().getSerializableExtra("CallerActivity");

		mUserPrefs = new ConfigPrefs.UserPrefs(this);
		mAppPrefs = new ConfigPrefs.AppPrefs(this);
		setupUI();
		initLoginScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The prefs are rebuilt on every resume before the subscription checks below, so the
		// checks do not reuse the instances made in onCreate.
		mUserPrefs = new ConfigPrefs.UserPrefs(this);
		mAppPrefs = new ConfigPrefs.AppPrefs(this);

		boolean noLogin = getResources().getBoolean(R.bool.noLogin);
		if (noLogin) {
			findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}

		// With free-content access, buy and restore are greyed out and login is hidden. Linking is
		// then offered only when the device account differs from the saved one. For example,
		// device account set and saved account empty gives enabled; both equal gives disabled; no
		// device account clears the saved link and gives disabled.
		if (mUserPrefs.isSubscribedToFreeContent()) {
			disableTextView((TextView) findViewById(R.id.buySubButton));
			disableTextView((TextView) findViewById(R.id.restoreSubButton));
			findViewById(R.id.loginLayout).setVisibility(View.GONE);
			if (!noLogin) {
				String account = Utils.getPrimaryGoogleAccount(this);
				String savedAcount = mUserPrefs.getLinkedGoogleAccount();
				if (TextUtils.isEmpty(account)) {
					mUserPrefs.setLinkedGoogleAccount(null);
					disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
				}
				else if (TextUtils.isEmpty(savedAcount)) {
					enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
				}
				else if (account.equals(savedAcount)) {
					disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
				}
				else {
					enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
				}
			}
		}
		else if (!noLogin) {
			disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
		}
	}

	/**
	 * Lays out the static rows. Any exception is caught and printed, so a failure at one step
	 * skips every step after it without crashing the screen.
	 */
	public void setupUI() {
		try {
			// load the banner
			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			// A click listener is attached to the banner only when there is no calling activity.
			// onClick then treats a banner tap like the back button.
			if (mCallerActivity == null)
				bannerImage.setOnClickListener(this);

			// About App
			TextView aboutText = (TextView) findViewById(R.id.aboutApp);
			aboutText.setText("About " + mAppPrefs.getPaperName());
			aboutText.setHighlightColor(0x66808080);

			// feedback
			String feedbackEmailId = mAppPrefs.getFeedbackEmailId();
			// Each optional row is hidden when its pref value is null or empty. The click handlers
			// that read these values are then normally reached only with a non-empty value.
			if (feedbackEmailId == null || feedbackEmailId.length() == 0)
				findViewById(R.id.feedback).setVisibility(View.GONE);

			String terms = mAppPrefs.getTermsConditionsUrl();
			if (terms == null || terms.length() == 0)
				findViewById(R.id.terms).setVisibility(View.GONE);

			String privacy = mAppPrefs.getPrivacyPolicyUrl();
			if (privacy == null || privacy.length() == 0)
				findViewById(R.id.privacyPolicy).setVisibility(View.GONE);

			String loginHelp = mAppPrefs.getLoginHelpUrl();
			if (loginHelp == null || loginHelp.length() == 0)
				findViewById(R.id.loginHelp).setVisibility(View.GONE);

			String faq = mAppPrefs.getFAQUrl();
			if (faq == null || faq.length() == 0)
				findViewById(R.id.faq).setVisibility(View.GONE);

			// none of the subscription items will be visible in non-IAP app.
			if (!IABConfig.useIAP(this)) {
				findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
				findViewById(R.id.subsText).setVisibility(View.GONE);
				findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
			}

			// Exactly one of buy and restore is greyed out here. The free-content check below may
			// then grey out buy as well. For example, restore=true and free=false leaves only
			// restore enabled, and link is disabled too.
			if (mUserPrefs.isRestoreSubscription()) {
				disableTextView((TextView) findViewById(R.id.buySubButton));
			}
			else {
				disableTextView((TextView) findViewById(R.id.restoreSubButton));
			}

			if (mUserPrefs.isSubscribedToFreeContent()) {
				disableTextView((TextView) findViewById(R.id.buySubButton));
			}
			else {
				disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			}

			if (Utils.shallUsePush(this)) {
				findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
				findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
				findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.pushNotification).setVisibility(View.GONE);
				findViewById(R.id.applicationSettings).setVisibility(View.GONE);
				findViewById(R.id.dividerApp).setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the login panel. It returns early, with the panel hidden, when login is turned off,
	 * no login URL is set, or the user already has free-content access.
	 */
	public void initLoginScreen() {
		boolean noLogin = getResources().getBoolean(R.bool.noLogin);
		if (noLogin) {
			findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
		}

		String loginUrl = mAppPrefs.getLoginUrl();
		if (noLogin || loginUrl == null || loginUrl.length() <= 0 || mUserPrefs.isSubscribedToFreeContent()) {
			findViewById(R.id.loginLayout).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);

		// find password and add listener for 'enter'
		EditText et = (EditText) findViewById(R.id.password);
		// Only the password field gets the editor listener, so pressing Done or Enter there
		// triggers login through onEditorAction.
		et.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		et.setOnEditorActionListener(this);
		UIUtils.setEditTextClearButtonListener(et);

		// find user name
		et = (EditText) findViewById(R.id.userName);
		et.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		UIUtils.setEditTextClearButtonListener(et);

		// find forgot password
		String forgotPwdUrl = mAppPrefs.getForgotPasswordUrl();
		findViewById(R.id.forgotPassword).setOnClickListener(this);
		if (forgotPwdUrl == null || forgotPwdUrl.length() == 0)
			findViewById(R.id.forgotPassword).setVisibility(View.GONE);

		Button btnLogin = (Button) findViewById(R.id.login);

		String userName = null;

		// A regular login takes precedence over a Facebook login when choosing the name to show.
		// mIsLoggedIn is only ever set to true here, never cleared.
		if (mUserPrefs.isLoggedIn()) {
			mIsLoggedIn = true;
			userName = mUserPrefs.getLoginName();
		}
		// checking if user has facebook login.
		else if (mUserPrefs.isLoggedInWithFacebook()) {
			mIsLoggedIn = true;
			userName = mUserPrefs.getFacebookLoginName();
		}

		// While logged in, the credential fields, forgot-password row and social login are hidden.
		// Buy, restore and link are all greyed out; logout enables one of them again.
		if (mIsLoggedIn) {
			TextView loginPrompt = (TextView) findViewById(R.id.loginPrompt);
			loginPrompt.setText("Logged in as: " + userName);
			btnLogin.setText("Log Out");

			findViewById(R.id.userNameLayout).setVisibility(View.GONE);
			findViewById(R.id.passwordLayout).setVisibility(View.GONE);
			findViewById(R.id.forgotPassword).setVisibility(View.GONE);
			findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);

			disableTextView((TextView) findViewById(R.id.buySubButton));
			disableTextView((TextView) findViewById(R.id.restoreSubButton));
			disableTextView((TextView) findViewById(R.id.linkSubToAccButton));
		}
		else {
			// we need to show facebook login option when user isn't logged in (non free content) amd only when
			// gigya key is set in strings.xml
			String gigyaApiKey = getString(R.string.gigyaApiKey);
			// Social login is offered only when a non-empty Gigya API key is present in resources.
			if (gigyaApiKey != null && gigyaApiKey.length() > 0) {
				findViewById(R.id.socialLoginLayout).setVisibility(View.VISIBLE);
			}

			TextView loginPrompt = (TextView) findViewById(R.id.loginPrompt);
			loginPrompt.setText(R.string.settings_login_prompt);
			// The last user name stored in prefs is prefilled so the user only has to type the
			// password.
			userName = mUserPrefs.getLoginName();
			if (userName != null)
				et.setText(userName);
		}
	}

	/**
	 * Posts to the UI thread because it is called from the login thread and from response
	 * callbacks. Disabling the controls shows the busy icon, and enabling them hides it.
	 */
	public void enableUI(final boolean enabled) {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.userName).setEnabled(enabled);
				findViewById(R.id.password).setEnabled(enabled);
				findViewById(R.id.login).setEnabled(enabled);
				findViewById(R.id.socialLogin).setEnabled(enabled);
				findViewById(R.id.busyIcon).setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
				findViewById(R.id.busyIcon).bringToFront();
			}
		});
	}

	/**
	 * Acts as a toggle: when already logged in it logs out at once on the calling thread.
	 * Otherwise it starts a thread named "login".
	 */
	public void login() {
		if (mIsLoggedIn) {
			logout();
		}
		else {
			new Thread("login") {
				public void run() {
					try {

						// login using username and password
						String userName = ((EditText) findViewById(R.id.userName)).getText().toString();
						// An empty field shows a toast and returns before enableUI(false), so the
						// controls never get stuck disabled.
						if (userName == null || userName.length() == 0) {
							showToastOnUiThread("Please enter username.");
							return;
						}

						String passWord = ((EditText) findViewById(R.id.password)).getText().toString();
						if (passWord == null || passWord.length() == 0) {
							showToastOnUiThread("Please enter password.");
							return;
						}

						// The controls stay disabled until onLoginResponseReceived, or the catch
						// below, turns them back on.
						enableUI(false);

						// if gigya key is set, we will use gigya login manager.
						String gigyaApiKey = getString(R.string.gigyaApiKey);
						// The backend is chosen the same way the social-login row is shown: a
						// non-empty Gigya key selects GigyaLoginManager, otherwise LoginManager is
						// used. In both cases this activity is passed as the listener.
						if (gigyaApiKey != null && gigyaApiKey.length() > 0) {
							GigyaLoginManager.getInstance(Settings.this).login(userName, passWord, Settings.this);
						}
						else {
							// standard login
							LoginManager.login(Settings.this, userName, passWord, Settings.this);
						}
					}
					catch (Exception e) {
						enableUI(true);
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Undoes a login in prefs and in the UI. Because the whole body sits in one try, an exception
	 * skips the remaining steps, including the reset of mIsLoggedIn and the clearing of the
	 * products table.
	 */
	private void logout() {
		try {
			// The regular-login flag is cleared first; the Facebook and Gigya state is cleared
			// only when shouldUseGigyaLoginManager allows it.
			mUserPrefs.setLoggedIn(false);

			// if we are not logged in with facebook then it wont make any difference to call this method.
			if (GigyaLoginManager.shouldUseGigyaLoginManager(getApplicationContext())) {
				// setting log in with facebook as false.
				GigyaLoginManager.getInstance(Settings.this).logout();
				mUserPrefs.setLoggedInWithFacebook(false);
				mUserPrefs.setGigyaSUID(null);
				mUserPrefs.setGigyaAccountInfoJson("");
			}

			AnalyticsData.logOut();
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
			ComScoreAnalytics.onLogEvent("Settings", "Selection");
			showToast("Logged out.");

			((Button) findViewById(R.id.login)).setText(R.string.login); // - we just reset the text on the login button.

			// update UI
			String userName = mUserPrefs.getLoginName();
			if (userName != null)
				((EditText) findViewById(R.id.userName)).setText(userName);
			((EditText) findViewById(R.id.password)).setText(""); // - don't shove the passwd around

			findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
			if (mAppPrefs.getForgotPasswordUrl() != null && mAppPrefs.getForgotPasswordUrl().length() != 0)
				findViewById(R.id.forgotPassword).setVisibility(View.VISIBLE);
			// enable buy subscription button
			if (!mUserPrefs.isSubscribedToFreeContent() && !mUserPrefs.isRestoreSubscription())
				enableTextView((TextView) findViewById(R.id.buySubButton));
			else if (mUserPrefs.isSubscribedToFreeContent())
				enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
			else if (mUserPrefs.isRestoreSubscription())
				enableTextView((TextView) findViewById(R.id.restoreSubButton));

			TextView loginPrompt = (TextView) findViewById(R.id.loginPrompt);
			loginPrompt.setText(R.string.settings_login_prompt);

			String gigyaApiKey = getString(R.string.gigyaApiKey);
			if (gigyaApiKey != null && gigyaApiKey.length() > 0) {
				findViewById(R.id.socialLoginLayout).setVisibility(View.VISIBLE);
			}

			// The flag is cleared only after the UI is reset, so the next press of the login
			// button logs in again. The stored product rows are then deleted.
			mIsLoggedIn = false;
			new ProductsTable().deleteAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disables the controls first; they are enabled again in onLoginResponseReceived when the
	 * reply is a failure or carries subscription details.
	 */
	public void facebookLogin() {
		enableUI(false);

		GigyaLoginManager.getInstance(Settings.this).loginWithFacebook(this);
	}

	/**
	 * Handles Done, or IME_NULL as sent by a hardware Enter, by hiding the keyboard and logging
	 * in. It returns true for every action, so the event is always consumed.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// find action gesture
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			// hide soft-keyboard
			try {
				InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imn != null)
					imn.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), 0);
				login();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Dispatches on the clicked view's id; each branch returns. Most branches log the selection to
	 * both analytics services before acting.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();

		if (id == R.id.back || id == R.id.bannerImage) {
			finish();
			// The slide animation mirrors the one loadURL uses when opening a page.
			overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
			return;
		}
		else if (id == R.id.login) {
			// hide out soft-keyboard, otherwise the user wont be able to see the alert
			InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imn != null)
				imn.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), 0);
			login();
			return;
		}
		else if (id == R.id.socialLogin) {
			InputMethodManager imn = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imn != null)
				imn.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), 0);
			// cleaning temporary data for login
			((EditText) findViewById(R.id.userName)).setText("");
			((EditText) findViewById(R.id.password)).setText("");

			facebookLogin();
			return;
		}
		else if (id == R.id.aboutApp) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: About App");

			// Phones add the About fragment over the whole content area and push it on the back
			// stack, so Back removes it. Other devices show it as a dialog fragment.
			if (MFApp.isPhone())
				getSupportFragmentManager().beginTransaction().addToBackStack(AboutFragment.TAG).add(android.R.id.content, new AboutFragment()).commit();
			else
				new AboutDialogFragment().show(getSupportFragmentManager(), AboutDialogFragment.TAG);
			return;
		}
		else if (id == R.id.feedback) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Feedback");
			String feedbackEmailId = mAppPrefs.getFeedbackEmailId();
			sendEmail(feedbackEmailId, REQ_CODE_SEND_FEEDBACK);
			return;
		}
		else if (id == R.id.terms) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Terms and Conditions");
			String termsConditionsUrl = mAppPrefs.getTermsConditionsUrl();

			loadURL(termsConditionsUrl, "Terms & Conditions");
			return;
		}
		else if (id == R.id.privacyPolicy) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Privacy Policy");
			String privacyPolicyUrl = mAppPrefs.getPrivacyPolicyUrl();
			loadURL(privacyPolicyUrl, "Privacy Policy");
			return;
		}
		else if (id == R.id.credits) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Credits");
			// Unlike the other pages, the URL here is a fixed literal rather than a value read
			// from app prefs.
			loadURL("__CREDITS__", "Licenses");
			return;
		}
		else if (id == R.id.pushNotification) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Notifications");
			// The notification settings open only when the push service reports ready; otherwise a
			// toast is shown.
			if (!PushNotification.ready())
				showToast("Can't connect to push server");
			else
				startActivity(new Intent(this, NotificationSettings.class));
			return;
		}
		else if (id == R.id.loginHelp) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Login Help");
			String loginHelpUrl = mAppPrefs.getLoginHelpUrl();
			loadURL(loginHelpUrl, "Login Help");
			return;
		}
		else if (id == R.id.faq) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: FAQ");
			String faq = mAppPrefs.getFAQUrl();
			loadURL(faq, "Frequently Asked Questions");
			return;
		}
		else if (id == R.id.forgotPassword) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Forgot Password");
			String forgotPassword = mAppPrefs.getForgotPasswordUrl();
			loadURL(forgotPassword, "Forgot Password");
			return;
		}
		else if (id == R.id.buySubButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Buy Subscription");
			Intent i = new Intent(this, SubscriptionPromptWebview.class);
			// Sends this class under the same "CallerActivity" key that onCreate reads. The
			// subscription screen can therefore tell it was opened from here.
			i.putExtra("CallerActivity", Settings.class);
			startActivity(i);
			return;
		}
		else if (id == R.id.restoreSubButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Restore Subscription");
			restoreSubscription();
			return;
		}
		else if (id == R.id.linkSubToAccButton) {
			WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
			ComScoreAnalytics.onLogEvent("Settings", "Selection: Link Subscription");
			// Linking the subscription opens account creation; the link button is enabled only in
			// the cases set in onResume, restoreSubscription and logout.
			startActivity(new Intent(this, CreateAccount.class));
			return;
		}
	}

	/**
	 * Shows a progress dialog, waits 2000 ms, then shows a confirmation dialog. No store query is
	 * made in this method. The subscription flags are set only when the dialog's Ok action runs.
	 */
	private void restoreSubscription() {
		final ProgressDialog progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progress.setMessage("Restoring your subscriptions on this device...");
		progress.setTitle("Restore");
		progress.show();
		// postDelayed on a view runs the Runnable on the UI thread after the delay, so the dialog
		// is shown from the main thread.
		findViewById(R.id.restoreSubButton).postDelayed(new Runnable() {
			@Override
			public void run() {
				Runnable restorePositiveBtnAction = new Runnable() {
					@Override
					public void run() {
						// Marks the user as having free-content access and clears the restore
						// flag. The next setupUI or onResume then greys out buy and restore.
						mUserPrefs.setSubscribedToFreeContent(true);
						mUserPrefs.setRestoreSubscription(false);
						Analytics.logEvent("Settings", "Selection", "Restore Subscription");
						WhizGoogleAnalytics.logEvent("Settings", "Selection",
								"Restore Subscription");
						ComScoreAnalytics.onLogEvent("Settings", "Selection: Restore Subscription");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								disableTextView((TextView) findViewById(R.id.restoreSubButton));
								disableTextView((TextView) findViewById(R.id.buySubButton));

								boolean noLogin = getResources().getBoolean(R.bool.noLogin);
								if (noLogin) {
									findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
								}
								else {
									enableTextView((TextView) findViewById(R.id.linkSubToAccButton));
								}
								findViewById(R.id.loginLayout).setVisibility(View.GONE);
								// The progress dialog is dismissed only inside the Ok action,
								// after the buttons have been updated.
								progress.dismiss();

								// When opened by another activity, the screen reports success and
								// closes right away.
								if (mCallerActivity != null) {
									setResult(RESULT_OK);
									finish();
								}
							}
						});
					}
				};
				Utils.showDialog(Settings.this, mAppPrefs.getPaperName(), "Subscription Restored Successfully", null,
						"Ok", null, restorePositiveBtnAction);
			}
		}, 2000);
	}

	/**
	 * Shows the toast only for RESULT_OK together with one of the two email request codes; every
	 * other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_SEND_FEEDBACK || requestCode == REQ_CODE_SEND_REQUEST_SUPPORT)
				showToast("Successfully sent the email.");
		}
	}

	/**
	 * Opens an email addressed to emailId with the paper name plus a subject suffix. For example,
	 * paper name "Daily" and the feedback code give the subject "Daily Feedback". The body is a
	 * block of device details: app version, OS release and display, manufacturer and model,
	 * Android ID and serial.
	 */
	private void sendEmail(String emailId, int actionCode) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		try {
			String infoBlock = "*-------------------*\n" + "*Technical Details*\n" + "App build# "
					+ getString(R.string.appVersionString) + "\n" + "OS v " + Build.VERSION.RELEASE + " ("
					+ Build.DISPLAY + ");\n" + "Phone Model " + Build.MANUFACTURER + " (" + Build.MODEL + ")\n"
					+ "Android ID: "
					+ android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
					+ "\n" + "Serial: " + Build.SERIAL + "\n*-------------------*\n\n";
			String[] emailTo = new String[] { emailId };
			String subject = (actionCode == REQ_CODE_SEND_FEEDBACK) ? " Feedback" : " Support Request";
			// configuring the email engine
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mAppPrefs.getPaperName() + subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, infoBlock);
			// The message/rfc822 type limits the choice to apps that handle email messages.
			emailIntent.setType("message/rfc822");

			// start the email action
			startActivityForResult(emailIntent, actionCode);
		}
		catch (ActivityNotFoundException e) {
			String title = (actionCode == REQ_CODE_SEND_FEEDBACK) ? "Submit Feedback" : "Request Support";
			// If no activity accepts the plain intent, the request is retried through a system
			// chooser with a title chosen by the request code.
			startActivityForResult(Intent.createChooser(emailIntent, title), actionCode);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the page in the Webkit activity, passing the URL and title as extras.
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing Webkit instance in the task come forward, and the
	 * activities above it are closed.
	 */
	public void loadURL(String url, String title) {
		try {
			Intent webKitIntent = new Intent(this, Webkit.class);
			webKitIntent.putExtra("WebKitUrl", url);
			webKitIntent.putExtra("Title", title);
			webKitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(webKitIntent);
			overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Greying the text only changes the look; setEnabled(false) and setClickable(false) are what
	 * stop clicks on the row.
	 */
	private void disableTextView(TextView tv) {
		tv.setTextColor(Color.GRAY);
		tv.setEnabled(false);
		tv.setClickable(false);
	}

	/**
	 * Reverses disableTextView. It sets black text, which is not necessarily the colour the layout
	 * gave the view at first.
	 */
	private void enableTextView(TextView tv) {
		tv.setTextColor(Color.BLACK);
		tv.setEnabled(true);
		tv.setClickable(true);
	}

	// subscriptionDetailsDownloaded will be true if subscription details are downloaded.
	@Override
	public void onLoginResponseReceived(final boolean success, final String message, final boolean facebookLogin,
			final boolean subscriptionDetailsDownloaded) {
		// Handles the login reply, which may arrive on a thread other than the UI thread, so all
		// view changes are posted with runOnUiThread. Only the first success while logged out
		// stores credentials and switches the panel. A later success still checks
		// subscriptionDetailsDownloaded.
		try {
			if (success) {
				if (!mIsLoggedIn) {
					mIsLoggedIn = true;
					String userName;
					// For a Facebook login, message holds the display name. For a regular login,
					// the name and password are read back from the fields and saved to prefs, and
					// the Gigya SUID is cleared.
					if (facebookLogin) {
						userName = message;
						mUserPrefs.setLoggedIn(false);
						mUserPrefs.setLoggedInWithFacebook(true);
						mUserPrefs.setFacebookLoginName(message);
					}
					else {
						mUserPrefs.setLoggedIn(true);
						mUserPrefs.setLoggedInWithFacebook(false);
						mUserPrefs.setGigyaSUID(null);
						userName = ((EditText) findViewById(R.id.userName)).getText().toString();
						String password = ((EditText) findViewById(R.id.password)).getText().toString();
						mUserPrefs.setLoginName(userName);
						mUserPrefs.setPassword(password);
					}

					final String s = userName;
					runOnUiThread(new Runnable() {
						public void run() {
							TextView loginPrompt = (TextView) findViewById(R.id.loginPrompt);
							loginPrompt.setText("Logged in as: " + s);

							findViewById(R.id.userNameLayout).setVisibility(View.GONE);
							findViewById(R.id.passwordLayout).setVisibility(View.GONE);
							findViewById(R.id.forgotPassword).setVisibility(View.GONE);
							findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
							((Button) findViewById(R.id.login)).setText("Log Out");

							ActionX.logCustomerLogin(Settings.this, s);

							WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
							ComScoreAnalytics.onLogEvent("Settings", "Selection: Login");

							disableTextView((TextView) findViewById(R.id.buySubButton));
							disableTextView((TextView) findViewById(R.id.restoreSubButton));
							disableTextView((TextView) findViewById(R.id.linkSubToAccButton));

							showToast("Login successful.");
						}
					});
				}

				// Only once subscription details have arrived does a screen opened by another
				// activity return RESULT_OK and close.
				if (subscriptionDetailsDownloaded) {
					if (mCallerActivity != null) {
						setResult(RESULT_OK);
						finish();
					}
				}
			}
			else {
				// show the error only when the user isn't logged in already
				if (!mIsLoggedIn) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String errMsg = message;
							if (errMsg == null) {
								errMsg = "Incorrect username/password. Please try again.";
							}
							Toast.makeText(Settings.this, errMsg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The controls come back when the login failed or when the details arrived. For
			// example, success=true and details=false leaves them disabled with the busy icon
			// showing, while success=false re-enables them.
			if (!success || subscriptionDetailsDownloaded) {
				enableUI(true);
			}
		}
	}
}
