/*
 * Reads the in-app purchase settings, stored as one JSON string in app preferences, and exposes
 * each value through a getter. The constructor parses the string once. A JSONException is printed
 * and leaves every field null, while a key missing from valid JSON yields an empty string from
 * optString. useIAP decides separately whether purchases apply at all.
 */
package com.calvabex.iap;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class IABConfig {

	private String createAccountApi;
	private String setReceiptApi;
	private String checkReceiptApi;
	private String authToken;
	private String productId1M;
	private String productId1Y;
	private String googleLicenseKey;

	public IABConfig(Context context) {
		try {
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
			String inapp_purchases_config = appPrefs.getInAppConfig();

			JSONObject iapconfig = new JSONObject(inapp_purchases_config);
			this.createAccountApi = iapconfig.optString("create_account_api");
			this.setReceiptApi = iapconfig.optString("set_receipt_api");
			this.checkReceiptApi = iapconfig.optString("check_receipt_api");
			this.authToken = iapconfig.optString("auth_token");
			this.productId1M = iapconfig.optString("android_product_id_1m");
			this.productId1Y = iapconfig.optString("android_product_id_1y");
			this.googleLicenseKey = iapconfig.optString("google_license_key");
		} catch (JSONException E) {
			E.printStackTrace();
		}
	}

	public String getCreateAccountApi() {
		return this.createAccountApi;
	}

	public String getSetReceiptApi() {
		return this.setReceiptApi;
	}

	public String getCheckReceiptApi() {
		return this.checkReceiptApi;
	}

	public String getAuthToken() {
		return this.authToken;
	}

	public String getProductId1M() {
		return this.productId1M;
	}

	public String getProductId1Y() {
		return this.productId1Y;
	}

	public String getGoogleLicenseKey() {
		return this.googleLicenseKey;
	}

	/**
	 * Returns true only when the stored config is neither null nor empty and UIUtils does not
	 * report a Kindle Fire, so a Kindle Fire with config still gets false.
	 */
	public static boolean useIAP(Context context) {

		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
		String storedValue = appPrefs.getInAppConfig();

		boolean result = false;

		if (!TextUtils.isEmpty(storedValue)) {
			result = true;
		}

		if (result)
			result = !UIUtils.isKindleFire();

		return result;
	}
}
