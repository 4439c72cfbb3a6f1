package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (JSON with productId and purchaseState).
 */
public class Purchase {
	private final String mSku;
	private final int mPurchaseState;
	final String mOriginalJson;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mOriginalJson = json;
	}

	String getSku() {
		return mSku;
	}

	/** 0 = purchased. */
	public int getPurchaseState() {
		return mPurchaseState;
	}
}
