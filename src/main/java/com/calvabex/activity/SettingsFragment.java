/*
 * Settings screen that builds its view once, then connects font size, refresh interval, login,
 * subscription and info-link controls to handlers in this same fragment. onCreateView inflates the
 * layout, fills missing font and interval preferences from resource defaults, and then calls
 * setupUI followed by initLoginState. onResume reads the preferences again and reapplies the
 * subscription and account-link button states. Every handler shares root_view, the two preference
 * wrappers and the mIsLoggedIn flag, so login, logout, the login callbacks and the restore flow
 * all switch the same buy, restore and link buttons through disableTextView and enableTextView.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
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
 * The fragment is its own listener for clicks, login responses, the seek bar, text edits, focus
 * changes and the login dialog's status, so every callback reads and updates the same fields.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, LoginManager.LoginResponseListener,
   SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener, LoginDialogFragment.LoginStatusListener {
   public static final String TAG = "SETTINGS_FRAGMENT";
   private SettingsFragment mSettingsFragment = null;
   /**
    * Request codes go to startActivityForResult and are matched again in onActivityResult;
    * sendEmail treats any code other than REQ_CODE_SEND_FEEDBACK as a support request.
    */
   private final int REQ_CODE_SEND_FEEDBACK = 1;
   private final int REQ_CODE_SEND_REQUEST_SUPPORT = 2;
   private ConfigPrefs.UserPrefs mUserPrefs = null;
   private ConfigPrefs.AppPrefs mAppPrefs = null;
   /**
    * Cached inflated layout; because onCreateView returns it when it is non-null, the setup below
    * runs only once per fragment instance.
    */
   private View root_view = null;
   private SeekBar seekBar = null;
   EditText editText = null;
   /**
    * Class passed by the hosting activity's intent under "CallerActivity"; it is null when the
    * intent has no such extra.
    */
   private Class<?> mCallerActivity;
   /**
    * Set true by initLoginState or a successful login response and cleared only in logout; login()
    * uses it to choose between logging out and showing the login dialog.
    */
   private boolean mIsLoggedIn;

   public SettingsFragment() {
      mSettingsFragment = this;
   }

   @Override
   public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Builds and wires the view only on the first call, so later calls reuse the same views
      // along with their listeners and visibility state.
      if (root_view == null) {
         root_view = inflater.inflate(R.layout.settings, container, false);
         editText = (EditText) root_view.findViewById(R.id.refrershCnt);

         seekBar = (SeekBar) root_view.findViewById(R.id.seekBar);
         mUserPrefs = new ConfigPrefs.UserPrefs(getActivity());
         mAppPrefs = new ConfigPrefs.AppPrefs(getActivity());
         int progress = mUserPrefs.getFontSize();
         // Zero or a negative value counts as unset, so the resource default is used and saved
         // back, which keeps later reads consistent.
         if (progress <= 0) {
            progress = getActivity().getResources().getInteger(R.integer.defaultFont);
            mUserPrefs.setFontSize(progress);
         }
         // Converts a font size into a seek bar position, and onProgressChanged reverses it; for
         // example, with a minimum of 12 and a step of 2, a size of 18 gives (18 - 12) / 2 = 3.
         // Integer division drops any size that falls between steps.
         seekBar.setProgress((progress - UIUtils.MIN_FONT_SIZE) / UIUtils.FONT_SIZE_STEP);
         // The listener is attached after setProgress so that setting the initial position does
         // not fire onProgressChanged and write the size back.
         seekBar.setOnSeekBarChangeListener(this);

         int updateinterval = mUserPrefs.getUpdateInterval();
         if (updateinterval <= 0) {
            updateinterval = getActivity().getResources().getInteger(R.integer.updateInterval);
            mUserPrefs.setUpdateInterval(updateinterval);
         }
         editText.setText("" + updateinterval);
         // Text is set before the watcher is added, so loading the stored interval does not
         // trigger onTextChanged.
         editText.addTextChangedListener(this);
         editText.setOnFocusChangeListener(this);
         
         // Read here so that the restore and login flows can check which activity opened settings.
         mCallerActivity = (Class<?>) getActivity().getIntent().getSerializableExtra("CallerActivity");
         // setupUI and initLoginState read root_view and both preference wrappers, so they must
         // run after those fields are assigned above.
         setupUI();
         initLoginState();
         root_view.findViewById(R.id.login).setOnClickListener(this);
         root_view.findViewById(R.id.aboutApp).setOnClickListener(this);
         root_view.findViewById(R.id.feedback).setOnClickListener(this);
         root_view.findViewById(R.id.terms).setOnClickListener(this);
         root_view.findViewById(R.id.privacyPolicy).setOnClickListener(this);
         root_view.findViewById(R.id.credits).setOnClickListener(this);
         root_view.findViewById(R.id.pushNotification).setOnClickListener(this);
         root_view.findViewById(R.id.loginHelp).setOnClickListener(this);
         root_view.findViewById(R.id.faq).setOnClickListener(this);
         root_view.findViewById(R.id.forgotPassword).setOnClickListener(this);

         root_view.findViewById(R.id.buySubButton).setOnClickListener(this);
         root_view.findViewById(R.id.restoreSubButton).setOnClickListener(this);
         root_view.findViewById(R.id.linkSubToAccButton).setOnClickListener(this);         
      }
      return root_view;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Recreates the preference wrappers on each resume so the checks below see values changed
      // elsewhere; root_view is already set because onCreateView runs before onResume.
      mUserPrefs = new ConfigPrefs.UserPrefs(getActivity());
      mAppPrefs = new ConfigPrefs.AppPrefs(getActivity());
      boolean noLogin = getResources().getBoolean(R.bool.noLogin);

      if (noLogin) {
         root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
      }
      // Subscribers cannot buy or restore again, and the login section is hidden for them; only
      // the account-link button is decided by the branches below.
      if (mUserPrefs.isSubscribedToFreeContent()) {
         disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
         disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
         root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
         if (!noLogin) {
            String primaryGoogleAccount = Utils.getPrimaryGoogleAccount(getActivity());
            String linkedGoogleAccount = mUserPrefs.getLinkedGoogleAccount();
            // With no primary device account the stored link is cleared and linking is disabled.
            // Linking is enabled when nothing is linked yet or the linked account differs, and
            // disabled when it matches the primary one.
            if (TextUtils.isEmpty(primaryGoogleAccount)) {
               mUserPrefs.setLinkedGoogleAccount(null);
               disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            } else if (TextUtils.isEmpty(linkedGoogleAccount)) {
               enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            } else if (primaryGoogleAccount.equals(linkedGoogleAccount)) {
               disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            } else {
               enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
            }
         }
      } else if (!noLogin) {
         // Users without a subscription have nothing to link, so the button stays disabled
         // whenever login is allowed.
         disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
      }
   }

   public void setupUI() {
      // Any exception is printed and the remaining steps are skipped, so a failure partway through
      // leaves the later visibility and label updates unapplied.
      try {
         TextView aboutText = (TextView) root_view.findViewById(R.id.aboutApp);
         aboutText.setText("About " + mAppPrefs.getPaperName());
         aboutText.setHighlightColor(0X66808080);
         aboutText.setOnClickListener(this);

         String feedbackEmailId = mAppPrefs.getFeedbackEmailId();
         // Each optional entry (feedback, terms, privacy, login help, FAQ) is hidden when its
         // configured value is null or empty, so no row points at a blank target.
         if (feedbackEmailId == null || feedbackEmailId.length() == 0) {
            root_view.findViewById(R.id.feedback).setVisibility(View.GONE);
         }
         String termsUrl = mAppPrefs.getTermsConditionsUrl();
         if (termsUrl == null || termsUrl.length() == 0) {
            root_view.findViewById(R.id.terms).setVisibility(View.GONE);
         }
         String privacyPolicyUrl = mAppPrefs.getPrivacyPolicyUrl();
         if (privacyPolicyUrl == null || privacyPolicyUrl.length() == 0) {
            root_view.findViewById(R.id.privacyPolicy).setVisibility(View.GONE);
         }
         String loginHelpUrl = mAppPrefs.getLoginHelpUrl();
         if (loginHelpUrl == null || loginHelpUrl.length() == 0) {
            root_view.findViewById(R.id.loginHelp).setVisibility(View.GONE);
         }
         
         String faqUrl = mAppPrefs.getFAQUrl();
         if (faqUrl == null || faqUrl.length() == 0) {
            root_view.findViewById(R.id.faq).setVisibility(View.GONE);
         }
         // Without in-app purchases the whole subscription section, its heading and its divider
         // are hidden together.
         if(!IABConfig.useIAP(getActivity())) {
            root_view.findViewById(R.id.subItemsLayout).setVisibility(View.GONE);
            root_view.findViewById(R.id.subsText).setVisibility(View.GONE);
            root_view.findViewById(R.id.dividerSubscription).setVisibility(View.GONE);
         }
         // Exactly one of buy or restore is disabled here, depending on the restore flag. For
         // example, with the restore flag set and no subscription, buy and link end up disabled
         // and only restore stays active.
         if (mUserPrefs.isRestoreSubscription()) {
            disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
         } else {
            disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
         }
         if (mUserPrefs.isSubscribedToFreeContent()) {
            disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
         } else {
            disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
         }
         // The notification row, its section heading and divider are shown or hidden as a group,
         // depending on whether push is in use.
         if(Utils.shallUsePush(getActivity())) {
            root_view.findViewById(R.id.pushNotification).setVisibility(View.VISIBLE);
            root_view.findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
            root_view.findViewById(R.id.dividerApp).setVisibility(View.VISIBLE);
         } else {
            root_view.findViewById(R.id.pushNotification).setVisibility(View.GONE);
            root_view.findViewById(R.id.applicationSettings).setVisibility(View.GONE);
            root_view.findViewById(R.id.dividerApp).setVisibility(View.GONE);
         }
         ((TextView) root_view.findViewById(R.id.appName)).setText(getResources().getString(R.string.appName));
         ((TextView) root_view.findViewById(R.id.versionNo)).setText("Version " + getResources().getString(R.string.appVersionString));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds the login section from stored preferences; it only ever sets mIsLoggedIn to true and
    * never clears it, since logout does that.
    */
   public void initLoginState() {
      boolean noLogin = getResources().getBoolean(R.bool.noLogin);
      if (noLogin) {
         root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
      }
      

      String loginUrl = mAppPrefs.getLoginUrl();
      // The login section is hidden if login is turned off, no login URL is configured, or the
      // user already has a subscription.
      if (noLogin || TextUtils.isEmpty(loginUrl) || mUserPrefs.isSubscribedToFreeContent()) {
         root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
      } else {
         root_view.findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
         Button btnLogin = (Button) root_view.findViewById(R.id.login);
         String userName = null;
         // A regular login is checked first, so its name wins when both login flags are set.
         if (mUserPrefs.isLoggedIn()) {
            mIsLoggedIn = true;
            userName = mUserPrefs.getLoginName();
         } else if (mUserPrefs.isLoggedInWithFacebook()) {
            mIsLoggedIn = true;
            userName = mUserPrefs.getFacebookLoginName();
         }

         if (mIsLoggedIn) {
            TextView loginPrompt = (TextView) root_view.findViewById(R.id.loginPrompt);
            loginPrompt.setText("Logged in as: " + userName);
            btnLogin.setText("Log Out");
            // Disable subscription links
            disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
            disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
            disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
         } else {
            ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);
         }
      }

   }

   /**
    * Switches the four login controls together; the change is posted with runOnUiThread so login
    * callbacks can call this from any thread.
    */
   public void enableUI(final boolean enabled) {

      getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            root_view.findViewById(R.id.userName).setEnabled(enabled);
            root_view.findViewById(R.id.password).setEnabled(enabled);
            root_view.findViewById(R.id.login).setEnabled(enabled);
            root_view.findViewById(R.id.socialLogin).setEnabled(enabled);
         }
      });
   }
   
   /**
    * One button both logs in and logs out, depending on mIsLoggedIn; a login result comes back
    * later through onLoginStatusChanged.
    */
   public void login() {     
      if (mIsLoggedIn) {
         logout();
      } else {
         LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
         loginDialogFragment.setLoginStatusListener(this);
         loginDialogFragment.show(getFragmentManager(), LoginDialogFragment.TAG);
      }      
   } 

   /**
    * Clears the login flags, the external session where that manager is in use, analytics identity
    * and stored products, then resets the login button and prompt. Any exception, including a host
    * that is not an MFFragmentActivity, is printed and stops the remaining steps.
    */
   private void logout() {
      try {
         mUserPrefs.setLoggedIn(false);
         if (GigyaLoginManager.shouldUseGigyaLoginManager(getActivity()
                  .getApplicationContext())) {
            GigyaLoginManager gigyaLoginManager = GigyaLoginManager
                     .getInstance(getActivity());
            gigyaLoginManager.logout();
            mUserPrefs.setLoggedInWithFacebook(false);
            mUserPrefs.setGigyaSUID(null);
            mUserPrefs.setGigyaAccountInfoJson("");
         }

         AnalyticsData.logOut();
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Logout");
         ((MFFragmentActivity) getActivity()).showToast("Logged out.");
         
         Button loginBtn = (Button) root_view.findViewById(R.id.login);
         loginBtn.setText(R.string.login);
         // Reenable subscription links
         if ( !mUserPrefs.isSubscribedToFreeContent() && !mUserPrefs.isRestoreSubscription()) {
            enableTextView((TextView) root_view.findViewById(R.id.buySubButton));
         } else if (mUserPrefs.isSubscribedToFreeContent()) {
            enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
         } else if (mUserPrefs.isRestoreSubscription()) {
            enableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
         }

         ((TextView) root_view.findViewById(R.id.loginPrompt)).setText(R.string.settings_login_prompt);

         // Cleared after the UI updates, so if one of those steps throws, the fragment still
         // treats the user as logged in.
         mIsLoggedIn = false;
         (new ProductsTable()).deleteAll();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onClick(View v) {
      // Hides the keyboard tied to the refresh-interval field before handling any click.
      final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

      int id = v.getId();
      // Dispatches on the clicked view's id; most branches log an analytics event and then open a
      // screen or a URL.
      if (id == R.id.login) {
         login();
      } else if (id == R.id.aboutApp) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");
         if(MFApp.isPhone()) {
            // On phones the about screen is added to the settings container and pushed onto the
            // back stack so Back closes it; on other devices it appears as a dialog.
            getFragmentManager().beginTransaction().addToBackStack(AboutFragment.TAG).add(R.id.settingsFragment, new AboutFragment()).commit();
         } else {
            (new AboutDialogFragment()).show(getFragmentManager(), AboutDialogFragment.TAG);
         }
      } else if (id == R.id.feedback) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Feedback");
         sendEmail(mAppPrefs.getFeedbackEmailId(), REQ_CODE_SEND_FEEDBACK);
      } else if (id == R.id.terms) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Terms and Conditions");
         loadURL(mAppPrefs.getTermsConditionsUrl(), "Terms & Conditions");
      } else if (id == R.id.privacyPolicy) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Privacy Policy");
         loadURL(mAppPrefs.getPrivacyPolicyUrl(), "Privacy Policy");
      } else if (id == R.id.credits) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Credits");
         loadURL("__CREDITS__", "Licenses");
      } else if (id == R.id.pushNotification) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Notifications");
         // Notification settings open only when the push service reports it is ready; otherwise a
         // toast explains why.
         if (!PushNotification.ready()) {
            ((MFFragmentActivity) getActivity()).showToast("Can't connect to push server");
         } else {
            getFragmentManager().beginTransaction().addToBackStack(NotificationSettings.TAG).add(R.id.fragment_container, new NotificationSettings()).commit();
         }
      } else if (id == R.id.loginHelp) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login Help");
         loadURL(mAppPrefs.getLoginHelpUrl(), "Login Help");
      } else if (id == R.id.faq) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "FAQ");
         loadURL(mAppPrefs.getFAQUrl(), "Frequently Asked Questions");
      } else if (id == R.id.forgotPassword) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Forgot Password");
         loadURL(mAppPrefs.getForgotPasswordUrl(), "Forgot Password");
      } else if (id == R.id.buySubButton) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Buy Subscription");
         Intent intent = new Intent(getActivity(), SubscriptionPromptWebview.class);
         // Passes this activity's class under the same "CallerActivity" key that onCreateView
         // reads from its own intent.
         intent.putExtra("CallerActivity", getActivity().getClass());
         startActivity(intent);
      } else if (id == R.id.restoreSubButton) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
         restoreSubscription();
      } else if (id == R.id.linkSubToAccButton) {
         WhizGoogleAnalytics.logEvent("Settings", "Selection", "Link Subscription");
         startActivity(new Intent(getActivity(), CreateAccount.class));
      }
   }

   /**
    * Shows a progress dialog, waits 2000 ms on the restore button's handler, and then shows a
    * confirmation dialog that receives restoreSub as its last argument; the flags change only when
    * that runnable runs.
    */
   private void restoreSubscription() {
      final ProgressDialog progress = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
      progress.setMessage("Restoring your subscriptions on this device...");
      progress.setTitle("Restore");
      progress.show();

      // Delay the run so that progress dialog is seen.
      root_view.findViewById(R.id.restoreSubButton).postDelayed(new Runnable() {
         public void run() {
            Runnable restoreSub = new Runnable() {
               @Override
               public void run() {

                  // Restoring marks the user as subscribed and clears the restore flag in
                  // preferences; the UI below then matches the subscribed state that onResume
                  // would produce.
                  mUserPrefs.setSubscribedToFreeContent(true);
                  mUserPrefs.setRestoreSubscription(false);
                  Analytics.logEvent("Settings", "Selection", "Restore Subscription");
                  WhizGoogleAnalytics.logEvent("Settings", "Selection", "Restore Subscription");
                  // Run on UI thread to update the UI
                  getActivity().runOnUiThread(new Runnable() {
                     public void run() {
                        disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                        disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                        boolean noLogin = getResources().getBoolean(R.bool.noLogin);
                        if (noLogin) {
                           root_view.findViewById(R.id.linkSubToAccButton).setVisibility(View.GONE);
                        } else {
                           enableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));
                        }
                        root_view.findViewById(R.id.loginLayout).setVisibility(View.GONE);
                        // The progress dialog is dismissed only here, so it stays visible until
                        // restoreSub runs.
                        progress.dismiss();
                        if(mCallerActivity != null) {
                        }
                     };
                  });

               };
            };
            Utils.showDialog(getActivity(), mAppPrefs.getPaperName(), "Subscription Restored Successfully", null, "Ok", null, restoreSub);

         };
      }, 2000);
   }

   @Override
   public void onActivityResult(final int requestCode, int resultCode, Intent data) {
      // Both email request codes share one success toast; cancelled results and other codes are
      // ignored.
      if (resultCode == Activity.RESULT_OK) {
         switch (requestCode) {
            case REQ_CODE_SEND_FEEDBACK:
            case REQ_CODE_SEND_REQUEST_SUPPORT:
               ((MFFragmentActivity) getActivity()).showToast("Successfully sent the email.");
               break;
         }
      }
   }

   /**
    * Builds an email intent whose body lists the app version and device details, with a subject
    * made of the paper name plus a suffix; for example, actionId 1 gives " Feedback" and any other
    * value gives " Support Request".
    */
   private void sendEmail(String emailId, int actionId) {
      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      try {
         String mailBody = "*-------------------*\n"
         +"*Technical Details*\n"
         +"App build# "+getString(R.string.appVersionString)+"\n"
         +"OS v "+Build.VERSION.RELEASE +" (" + Build.DISPLAY + ");\n"
         +"Phone Model "+Build.MANUFACTURER +" (" + Build.MODEL + ")\n"
         +"Android ID: "+Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)+"\n"
         +"Serial: " + Build.SERIAL + "\n"
         +"*-------------------*\n\n";
         String[] recipients = new String[] { emailId };
         String subjectSuffix="";
         if(actionId == REQ_CODE_SEND_FEEDBACK) {
            subjectSuffix = " Feedback";
         } else {
            subjectSuffix = " Support Request";
         }
         emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
         emailIntent.putExtra(Intent.EXTRA_SUBJECT,mAppPrefs.getPaperName() + subjectSuffix);
         emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
         emailIntent.setType("message/rfc822");

         // The request code is passed through so onActivityResult can show the toast for this
         // email.
         startActivityForResult(emailIntent, actionId);
      } catch (ActivityNotFoundException ex) {
         // If no activity can handle the intent directly, the same intent is retried inside a
         // chooser whose title matches the request type.
         String chooserMsg = actionId == REQ_CODE_SEND_FEEDBACK ? "Submit Feedback" : "Request Support";
         startActivityForResult(Intent.createChooser(emailIntent, chooserMsg), actionId);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Opens the in-app web screen with the URL and title as the extras "WebKitUrl" and "Title";
    * FLAG_ACTIVITY_CLEAR_TOP is set on the intent.
    */
   public void loadURL(String url, String title) {
      try {
         Intent intent = new Intent(getActivity(), Webkit.class);
         intent.putExtra("WebKitUrl", url);
         intent.putExtra("Title", title);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Greys out the view and blocks clicks; enableTextView reverses all three settings.
    */
   private void disableTextView(TextView textView) {
      textView.setTextColor(Color.GRAY);
      textView.setEnabled(false);
      textView.setClickable(false);
   }

   private void enableTextView(TextView textView) {
      textView.setTextColor(Color.BLACK);
      textView.setEnabled(true);
      textView.setClickable(true);
   }

   /**
    * Handles a login result; the mIsLoggedIn guard means repeated success callbacks save
    * preferences and update the UI only once.
    */
   @Override
   public void onLoginResponseReceived(final boolean loginSuccess, final String message, final boolean isSocialLogin,
      final boolean isSubscriptionDetailsDownloaded) {

      try {

         if (loginSuccess) {
            if (!mIsLoggedIn) {
               mIsLoggedIn = true;
               final String displayName;
               if (isSocialLogin) {
                  // For a social login the message is taken as the display name, and the
                  // regular-login flag is cleared so initLoginState reads the social name.
                  displayName = message;
                  mUserPrefs.setLoggedIn(false);
                  mUserPrefs.setLoggedInWithFacebook(true);
                  mUserPrefs.setFacebookLoginName(message);
               } else {
                  mUserPrefs.setLoggedIn(true);
                  mUserPrefs.setLoggedInWithFacebook(false);
                  mUserPrefs.setGigyaSUID(null);

                  // A regular login takes its credentials from the form fields as they are now and
                  // saves both to preferences.
                  String userName = ((EditText) root_view.findViewById(R.id.userName)).getText().toString();
                  String password = ((EditText) root_view.findViewById(R.id.password)).getText().toString();

                  mUserPrefs.setLoginName(userName);
                  mUserPrefs.setPassword(password);

                  displayName = userName;
               }

               // View updates are posted to the UI thread because this callback may arrive from
               // elsewhere.
               getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     TextView loginPrompt = (TextView) root_view.findViewById(R.id.loginPrompt);
                     loginPrompt.setText("Logged in as: " + displayName);
                     root_view.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
                     root_view.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                     root_view.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
                     root_view.findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
                     ((Button) root_view.findViewById(R.id.login)).setText("Log Out");
                     ActionX.logCustomerLogin(getActivity(), displayName);
                     WhizGoogleAnalytics.logEvent("Settings", "Selection", "Login");
                     disableTextView((TextView) root_view.findViewById(R.id.buySubButton));
                     disableTextView((TextView) root_view.findViewById(R.id.restoreSubButton));
                     disableTextView((TextView) root_view.findViewById(R.id.linkSubToAccButton));

                     ((MFFragmentActivity) getActivity()).showToast("Login successful.");
                  }
               });
            }
            if (isSubscriptionDetailsDownloaded) {
               if (mCallerActivity != null) {
               }
            }
         } else if (!mIsLoggedIn) {
            // Show error only if Log in failed
            getActivity().runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  String errMsg = message;
                  if (errMsg == null) {
                     errMsg = "Incorrect username/password. Please try again.";
                  }
                  Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
               }
            });

         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Keep the login controls disabled while subscription details are still pending
         if (!loginSuccess || isSubscriptionDetailsDownloaded) {
            // For example, success with details still pending leaves the controls disabled, while
            // a failure or a success with details downloaded enables them again.
            enableUI(true);
         }
      }
   }

   /**
    * Converts the position back to a size as the minimum plus position times step, and saves it on
    * every change, including while the thumb is dragged.
    */
   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (seekBar != null) {
         int value = (UIUtils.MIN_FONT_SIZE + (seekBar.getProgress() * UIUtils.FONT_SIZE_STEP));
         ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
         userPrefs.setFontSize(value);
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   /**
    * Saves the interval on each edit; empty text is skipped, so clearing the field keeps the last
    * stored value.
    */
   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (editText != null) {
         String value = editText.getText().toString();
         if (!TextUtils.isEmpty(value)) {
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
            userPrefs.setUpdateInterval(Integer.parseInt(value));
         }
      }
   }

   @Override
   public void afterTextChanged(Editable s) {
   }

   /**
    * Hides the keyboard when the interval field loses focus; other views are ignored.
    */
   @Override
   public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
         // the focus lost from the EditText, hide the soft keyboard
         if (v instanceof EditText) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
         }
      }
   }

   /**
    * Ignores the reported status and rebuilds the login section from preferences on the UI thread.
    */
   @Override
   public void onLoginStatusChanged(boolean loginSucces) {
     getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            initLoginState();
         }
      });
   }
}
