package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.gigya.SignInService;

import org.json.JSONObject;

/**
 * Sign-in through the Gigya service, with user name and password or with Facebook. Used when
 * R.string.gigyaApiKey is set. The account's UID and JSON are kept in UserPrefs.
 */
public class GigyaLoginManager {
	private static GigyaLoginManager mInstance = null;
	private final Context mContext;
	private final String mApiKey;

	private GigyaLoginManager(Context context) {
		mContext = context.getApplicationContext();
		mApiKey = context.getString(R.string.gigyaApiKey);
	}

	public static synchronized GigyaLoginManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new GigyaLoginManager(context);
		return mInstance;
	}

	public static boolean shouldUseGigyaLoginManager(Context context) {
		return !TextUtils.isEmpty(context.getString(R.string.gigyaApiKey));
	}

	public void login(String userName, String password, LoginManager.LoginResponseListener listener) {
		onAccount(SignInService.login(mApiKey, userName, password), false, listener);
	}

	public void loginWithFacebook(LoginManager.LoginResponseListener listener) {
		onAccount(SignInService.socialLogin(mApiKey, "facebook"), true, listener);
	}

	public void logout() {
		SignInService.logout(mApiKey);
	}

	/**
	 * accountJson is null when the service refused; on success message is the account's name.
	 */
	private void onAccount(String accountJson, boolean socialLogin, LoginManager.LoginResponseListener listener) {
		String name = null;
		boolean success = false;
		try {
			if (accountJson != null) {
				JSONObject account = new JSONObject(accountJson);
				ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(mContext);
				userPrefs.setGigyaSUID(account.optString("UID"));
				userPrefs.setGigyaAccountInfoJson(accountJson);
				name = account.optString("name");
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onLoginResponseReceived(success, name, socialLogin, success);
	}
}
