/*
 * Builds a user name and password form in code and starts in-app billing setup, which stores the
 * purchase receipt once setup finishes. A click checks the fields, shows the busy dialog and sends
 * the request on a new thread. UserAccount answers through onResponseReceived, which moves to the
 * UI thread and dismisses the dialog. On success it records the device's primary Google account as
 * the linked one and finishes with RESULT_OK.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

/**
 * Links this device's store subscription to an existing account: the user name and password are
 * posted with the purchase receipt to the set-receipt API.
 */
public class LinkAccount extends MFActivity implements UserAccount.NetworkResponseListener
{
	private EditText mUserName;
	private EditText mPassword;
	private ProgressDialog mBusyDlg;
	private String mReceipt;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setPortraitOnlyOnPhone();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mUserName = new EditText(this);
		mUserName.setHint("Username");
		layout.addView(mUserName);
		mPassword = new EditText(this);
		mPassword.setHint("Password");
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(mPassword);
		Button link = new Button(this);
		link.setText("Link account");
		link.setOnClickListener(v -> linkAccount());
		layout.addView(link);
		setContentView(layout);

		mBusyDlg = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		mBusyDlg.setMessage("Please wait. Linking account...");

		final IabHelper iabHelper = new IabHelper(this, new IABConfig(this).getGoogleLicenseKey());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				// The receipt is read whatever result setup reports; until this runs, mReceipt is
				// null and a link request sends that null.
				mReceipt = iabHelper.getPurchaseReceipt();
			}
		});
	}

	private void linkAccount()
	{
		String userName = mUserName.getText().toString();
		String password = mPassword.getText().toString();
		// Only empty fields are refused; a name made of spaces passes this check.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password))
		{
			showToast("Please enter username and password.");
			return;
		}

		final Bundle params = new Bundle();
		params.putString("username", userName);
		params.putString("password", password);
		params.putString("receipt", mReceipt);
		mBusyDlg.show();
		// setReceipt runs off the UI thread; the dialog stays up until onResponseReceived
		// dismisses it.
		new Thread(() -> new UserAccount(LinkAccount.this).setReceipt(params)).start();
	}

	@Override
	public void onResponseReceived(final boolean success, final String displayMessage)
	{
		// The answer may come on the worker thread, so the dialog, toast and finish all run on the
		// UI thread.
		runOnUiThread(() -> {
			mBusyDlg.dismiss();
			showToast(displayMessage);
			if (success)
			{
				// On failure only the dialog closes and the toast shows, so the form stays open
				// for another try.
				new ConfigPrefs.UserPrefs(LinkAccount.this).setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(LinkAccount.this));
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
