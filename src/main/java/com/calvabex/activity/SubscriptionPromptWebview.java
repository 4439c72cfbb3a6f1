package com.calvabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app subscription prompt: the publisher's prompt HTML from the in-app config
 * ("android_login_stub"; its restore message only while a store subscription can be restored).
 * Its links log in, restore or create the subscription account (success returns RESULT_OK); other
 * links open in place.
 */
public class SubscriptionPromptWebview extends MFFragmentActivity implements LoginDialogFragment.LoginStatusListener
{
	private static final int CREATE_ACCOUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setPortraitOnlyOnPhone();

		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.contains("_login_activity_"))
				{
					LoginDialogFragment login = new LoginDialogFragment();
					login.setLoginStatusListener(SubscriptionPromptWebview.this);
					login.show(getSupportFragmentManager(), LoginDialogFragment.TAG);
				}
				else if (url.startsWith("whiz:restore"))
					restoreSubscription();
				else if (url.startsWith("whiz:subscribe"))
					startActivityForResult(new Intent(SubscriptionPromptWebview.this, CreateAccount.class), CREATE_ACCOUNT);
				else
					return false;
				return true;
			}
		});
		webView.loadDataWithBaseURL(getString(R.string.baseUrl), getPromptHtml(), "text/html", "UTF-8", null);
	}

	private String getPromptHtml()
	{
		try
		{
			JSONObject config = new JSONObject(new ConfigPrefs.AppPrefs(this).getInAppConfig());
			String html = config.getString("android_login_stub");
			if (!new ConfigPrefs.UserPrefs(this).isRestoreSubscription())
				html = html.replace(config.getString("android_login_stub_restore_msg"), "");
			return html;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Only a store subscription found at start-up (SplashScreen) can be restored.
	 */
	private void restoreSubscription()
	{
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(this);
		if (prefs.isRestoreSubscription())
		{
			prefs.setSubscribedToFreeContent(true);
			prefs.setRestoreSubscription(false);
			onLoginStatusChanged(true);
		}
	}

	@Override
	public void onLoginStatusChanged(boolean bLoginSuccess)
	{
		if (bLoginSuccess)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CREATE_ACCOUNT)
			onLoginStatusChanged(resultCode == RESULT_OK);
	}
}
