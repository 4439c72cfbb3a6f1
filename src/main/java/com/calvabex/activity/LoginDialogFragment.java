/*
 * Shows a login dialog that either signs the user in, with a user name and password or through
 * social login, or signs them out if prefs say they are already logged in. The layout and the
 * login path depend on whether the gigyaApiKey string is non-empty. Password login reads the
 * fields on a worker thread and hands them to GigyaLoginManager or LoginManager, which report back
 * through onLoginResponseReceived. That callback writes the result to UserPrefs and closes the
 * dialog through closeDialog, which tells the optional LoginStatusListener. mIsLoggedIn decides
 * whether the login button logs in or out, and enableUI posts to the UI thread so worker threads
 * can call it.
 */
package com.calvabex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.GigyaLoginManager;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

public class LoginDialogFragment
	extends DialogFragment
	implements View.OnClickListener,
			   TextView.OnEditorActionListener,
			   LoginManager.LoginResponseListener
{
	public static final String TAG = "LOGIN_DIALOG_FRAGMENT";
	
	private View mParentView = null;
	private ConfigPrefs.UserPrefs mUserPrefs = null;
	private ConfigPrefs.AppPrefs  mAppPrefs = null;
	
	/**
	 * Set from prefs in initLoginScreen, set true on the first successful response, and cleared by
	 * logout; login() reads it to choose between logging in and logging out.
	 */
	private boolean mIsLoggedIn;
	/**
	 * May stay null, in which case closeDialog only dismisses.
	 */
	private LoginStatusListener mLoginStatusListener;
	
	public LoginDialogFragment()
	{}
	
	public void setLoginStatusListener(LoginStatusListener listener)
	{
		mLoginStatusListener = listener;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// A non-empty key selects the social login layout; initLoginScreen and the login thread
		// repeat the same test.
		String gigyaApiKey = this.getString(R.string.gigyaApiKey);
		if ((gigyaApiKey != null) && (gigyaApiKey.length() > 0))
		{
			mParentView = inflater.inflate(R.layout.login_facebook, container, false);
		}
		else
			mParentView = inflater.inflate(R.layout.login, container, false);
		
		// Phones fill the screen with plain white; larger screens get rounded corners, which show
		// because onCreateDialog makes the window background transparent.
		if (MFApp.isPhone())
			mParentView.setBackgroundColor(Color.WHITE);
		else
			mParentView.setBackgroundResource(R.drawable.bg_white_rounded_corners);
		
		// The prefs must exist before setupUI and initLoginScreen run, since both read them.
		mUserPrefs = new ConfigPrefs.UserPrefs(getActivity());
		mAppPrefs = new ConfigPrefs.AppPrefs(getActivity());
		setupUI();
		initLoginScreen();
		return mParentView;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A tap outside the dialog does not dismiss it, so a login in progress is not dropped by
        // accident.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
	}
	
	@Override
	public void onResume()
	{
		// Runs on every resume and every configuration change, because the window layout must be
		// applied again after the dialog window exists.
		setDialogSize();
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		setDialogSize();
		
		super.onConfigurationChanged(newConfig);
	}

	// Full screen on phones, the dialog's own size elsewhere.
	private void setDialogSize()
	{
		int width = WindowManager.LayoutParams.FILL_PARENT;
        int height = WindowManager.LayoutParams.FILL_PARENT;
        
        if (!MFApp.isPhone())
		{
			width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
			height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
		}
        
        // Needs getDialog() to be non-null, so this works only while the fragment is shown as a
        // dialog.
        getDialog().getWindow().setLayout (width, height);
	}

	private void closeDialog(boolean bLoginSuccess)
	{
		// The listener is told before dismissing, while the fragment is still attached.
		if (mLoginStatusListener != null)
			mLoginStatusListener.onLoginStatusChanged(bLoginSuccess);
		dismiss();
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.back)
		{
			closeDialog(false);
		}
		else if (id == R.id.login)
		{
			// The keyboard is hidden through the password field's window token before the login
			// starts.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
			login();
		}
		else if (id == R.id.socialLogin)
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
			// Despite its name, this variable first holds the user name field; both fields are
			// cleared so typed credentials are not left behind during social login.
			EditText etPassword = (EditText)mParentView.findViewById(R.id.userName);
			etPassword.setText("");
			
			etPassword = (EditText)mParentView.findViewById(R.id.password);
			etPassword.setText("");
			facebookLogin();
		}
		else if (id == R.id.forgotPassword)
		{
			WhizGoogleAnalytics.logEvent("Settings",
										 "Selection",
										 "Forgot Password");
			loadURL(mAppPrefs.getForgotPasswordUrl(), "Forgot Password");
		}
	}

	public void loadURL(String url, String title)
	{
		try
		{
			Intent i = new Intent(getActivity(), Webkit.class);
	        i.putExtra("WebKitUrl", url);
	        i.putExtra("Title", title);
	        // If a Webkit activity is already in the task, the activities above it are cleared and
	        // it is reused instead of stacking a new one.
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
		}
		catch (Exception e)
		{
			// A failure to start the activity is only printed; the dialog stays as it is.
			e.printStackTrace();
		}
	}
	
	
	public void facebookLogin()
	{
		// The UI stays disabled until onLoginResponseReceived re-enables it on failure or closes
		// the dialog.
		enableUI(false);
		GigyaLoginManager.getInstance(getActivity()).loginWithFacebook(this);
	}
	
	public void setupUI()
	{
		View backBtn = mParentView.findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		// Phone layouts use an ImageView for back and other layouts a TextView; a cast that
		// doesn't match the layout throws ClassCastException.
		if (MFApp.isPhone())
			UIUtils.setAppColor((ImageView)backBtn);
		else
			UIUtils.setAppColor((TextView)backBtn);
		
		Button btn = (Button)mParentView.findViewById(R.id.login);
		btn.setOnClickListener(this);
		UIUtils.setAppColor(btn);
		
		btn = (Button)mParentView.findViewById(R.id.socialLogin);
		btn.setOnClickListener(this);
		UIUtils.setAppColor(btn);
		
		mParentView.findViewById(R.id.forgotPassword).setOnClickListener(this);
	}
	
	public void initLoginScreen()
	{
		String loginUrl = mAppPrefs.getLoginUrl();
		// The form is wired only when a login URL exists and the user is not on free content;
		// otherwise mIsLoggedIn stays false and the fields get no listeners.
		if (!TextUtils.isEmpty(loginUrl) && !mUserPrefs.isSubscribedToFreeContent())
		{
			EditText etPassword = (EditText)mParentView.findViewById(R.id.password);
			// Stops the full-screen extract editor in landscape, so the dialog stays visible while
			// typing.
			etPassword.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			// Only the password field submits on its editor action, so pressing Done there starts
			// the login.
			etPassword.setOnEditorActionListener(this);			
			UIUtils.setEditTextClearButtonListener(etPassword);
			
			EditText etUserName = (EditText)mParentView.findViewById(R.id.userName);
			etUserName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
			UIUtils.setEditTextClearButtonListener(etUserName);
			
			String forgotPasswordUrl = mAppPrefs.getForgotPasswordUrl();
			TextView txtForgotPassword = (TextView)mParentView.findViewById(R.id.forgotPassword);
			if (TextUtils.isEmpty(forgotPasswordUrl))
				txtForgotPassword.setVisibility(View.GONE);
			else
			{
				txtForgotPassword.setOnClickListener(this);
				UIUtils.setAppColor(txtForgotPassword);
			}
			
			Button btn = (Button)mParentView.findViewById(R.id.login);
			// The password login flag is checked before the social one; either sets mIsLoggedIn.
			if (mUserPrefs.isLoggedIn())
			{
				//Regular login with user/pwd.
				mIsLoggedIn = true;
				mUserPrefs.getLoginName();
			}
			else
			if (mUserPrefs.isLoggedInWithFacebook())
			{
				//Social network login.
				mIsLoggedIn = true;
				mUserPrefs.getFacebookLoginName();
			}
			
			// When logged in, the button becomes Log Out and the form is hidden; logout() reverses
			// this.
			if (mIsLoggedIn)
			{
				btn.setText("Log Out");
				mParentView.findViewById(R.id.userNameLayout).setVisibility(View.GONE);
				mParentView.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
				mParentView.findViewById(R.id.forgotPassword).setVisibility(View.GONE);
				mParentView.findViewById(R.id.socialLoginLayout).setVisibility(View.GONE);
			}
			else
			{
				String gigyaApiKey = this.getString(R.string.gigyaApiKey);
				if ((gigyaApiKey != null) && (gigyaApiKey.length() > 0))
					mParentView.findViewById(R.id.socialLoginLayout).setVisibility(View.VISIBLE);
				
				// logout() keeps the stored name, so the last user name is filled in again here.
				String loginName = mUserPrefs.getLoginName();
				if (loginName != null)
				{
					etUserName.setText(loginName);
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// IME_NULL covers the Enter key, so both Done and Enter submit.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
		{
	    	try
	    	{
	    		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		if (imm != null)
	    			imm.hideSoftInputFromWindow(mParentView.findViewById(R.id.password).getWindowToken(), 0);
	    		login();
	    	}
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
		// Every editor action is consumed, including ones that are not handled.
		return true;
	}
	
	public void login()
	{
		if (mIsLoggedIn)
		{
			logout();
		}
		else
		{
			Thread thread = new Thread("login")
			{
				@Override
				public void run()
				{
					try
					{
						EditText view = (EditText)mParentView.findViewById(R.id.userName);
						String name = view.getText().toString();
						// An empty name or password shows a toast and returns before the UI is
						// disabled, so the form stays editable.
						if ((name == null) || (name.length() == 0))
						{
							// The host activity must be an MFFragmentActivity; any other host
							// throws ClassCastException, which the catch below prints.
							MFFragmentActivity activity = (MFFragmentActivity)getActivity();
							activity.showToastOnUiThread("Please enter username.");
							return;
						}
						view = (EditText)mParentView.findViewById(R.id.password);
						String password = view.getText().toString();
						if ((password == null) || (password.length() == 0))
						{
							MFFragmentActivity activity = (MFFragmentActivity)getActivity();
							activity.showToastOnUiThread("Please enter password.");
							return;
						}
		
						// The UI is disabled before the manager call; a failed response enables it
						// again.
						enableUI(false);
						String gigyaApiKey = LoginDialogFragment.this.getString(R.string.gigyaApiKey);
						if ((gigyaApiKey != null) && (gigyaApiKey.length() > 0))
						{
							GigyaLoginManager.getInstance(getActivity()).login(name, password, LoginDialogFragment.this);
						}
						else
							LoginManager.login(getActivity(), name, password, LoginDialogFragment.this);
					}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace();
			    	}
				}
			};
			thread.start();
		}
	}
	
	private void logout()
	{
	    try
	    {
	    	//Set login state only, so that user can login later using the same credentials, and
	    	//we still have the user info handy.
	    	mUserPrefs.setLoggedIn(false);
	    	// Gigya session state is cleared only when the Gigya manager applies.
	    	if (GigyaLoginManager.shouldUseGigyaLoginManager(getActivity().getApplicationContext()))
			{
	    		GigyaLoginManager.getInstance(getActivity()).logout();

				mUserPrefs.setLoggedInWithFacebook(false);
				mUserPrefs.setGigyaSUID(null);
				mUserPrefs.setGigyaAccountInfoJson("");
			}
	    	
	    	AnalyticsData.logOut();
	    	WhizGoogleAnalytics.logEvent("Settings",
				     					 "Selection", "Logout");
			// logout is reached from onClick or onEditorAction on the UI thread, so the plain
			// showToast is used here.
			MFFragmentActivity activity = (MFFragmentActivity)getActivity();
			activity.showToast("Logged out.");
			Button loginBtn = (Button)mParentView.findViewById(R.id.login);
			loginBtn.setText(R.string.login);
			mParentView.findViewById(R.id.userNameLayout).setVisibility(View.VISIBLE);
			mParentView.findViewById(R.id.passwordLayout).setVisibility(View.VISIBLE);
			// As initLoginScreen shows them: forgot password only with its URL, social login only
			// with a Gigya key.
			mParentView.findViewById(R.id.forgotPassword).setVisibility(TextUtils.isEmpty(mAppPrefs.getForgotPasswordUrl()) ? View.GONE : View.VISIBLE);
			mParentView.findViewById(R.id.socialLoginLayout).setVisibility(TextUtils.isEmpty(getString(R.string.gigyaApiKey)) ? View.GONE : View.VISIBLE);
			// Cleared after the UI is reset, so the next button press starts a login.
			mIsLoggedIn = false;
			// Removes all stored product rows when the user logs out.
			new ProductsTable().deleteAll();
	    }
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	private void enableTextView(TextView view)
	{
		view.setTextColor(Color.BLACK);
		view.setEnabled(true);
		view.setClickable(true);
	}
	
	@Override
	public void onLoginResponseReceived(boolean loginSuccess, String message, boolean wasSocialLogin, boolean wasSubscriptionDetailsDownloaded)
	{
		try
		{
			if (loginSuccess)
			{
				// The guard keeps a repeated success from rewriting prefs. The dialog closes only
				// once wasSubscriptionDetailsDownloaded is true; until then the UI stays disabled,
				// because finally re-enables it only on failure.
				if (!mIsLoggedIn)
				{
					mIsLoggedIn = true;
					if (wasSocialLogin)
					{
						// For social login the password flag is turned off, and the message
						// carries the name shown to the user.
						mUserPrefs.setLoggedIn(false);
						mUserPrefs.setLoggedInWithFacebook(true);
						mUserPrefs.setFacebookLoginName(message);
					}
					else
					{
						// For password login the Gigya SUID is cleared and the typed name and
						// password are read back from the fields to be stored.
						mUserPrefs.setLoggedIn(true);
						mUserPrefs.setLoggedInWithFacebook(false);
						mUserPrefs.setGigyaSUID(null);
						
						EditText view = (EditText)mParentView.findViewById(R.id.userName);
						String userName = view.getText().toString();
						view = (EditText)mParentView.findViewById(R.id.password);
						String password = view.getText().toString();
						mUserPrefs.setLoginName(userName);
						mUserPrefs.setPassword(password);
					}
				}
				
				if (wasSubscriptionDetailsDownloaded)
				{
					closeDialog(true);
				}
			}
			else
			if (!mIsLoggedIn)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						enableUI(true);
						// A null message falls back to a generic error, e.g. when the login
						// manager gives no reason.
						String messageText = (message == null? "Incorrect username/password. Please try again." : message);
						Toast.makeText(getActivity(), messageText, Toast.LENGTH_LONG).show();
					}
				});
				// finally still runs after this return, so enableUI(true) is posted a second time.
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (!loginSuccess)
				enableUI(true);
		}
	}
	
	public void enableUI(final boolean enabled)
	{
		// Posting to the UI thread lets the login thread and the login callbacks call this
		// directly.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				mParentView.findViewById(R.id.userName).setEnabled(enabled);
				mParentView.findViewById(R.id.password).setEnabled(enabled);
				mParentView.findViewById(R.id.login).setEnabled(enabled);
				mParentView.findViewById(R.id.socialLogin).setEnabled(enabled);
				// The spinner shows while the controls are disabled, e.g. enabled=false gives
				// VISIBLE.
				mParentView.findViewById(R.id.busyIcon).setVisibility(enabled? View.INVISIBLE : View.VISIBLE);
				// Brought to the front so the spinner draws above the form's views.
				mParentView.findViewById(R.id.busyIcon).bringToFront();
				UIUtils.setAppColor((ProgressBar)mParentView.findViewById(R.id.busyIcon));
			}
		});
	}
	
	//Callback from caller to listen to login status changes.
	public interface LoginStatusListener
	{
		/**
		 * Receives true after a successful login once subscription details are in, and false when
		 * Back is pressed.
		 */
		void onLoginStatusChanged(boolean bLoginSuccess);
	}
}
