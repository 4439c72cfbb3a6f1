/*
 * Wraps InAppBillingService for setup and purchase queries, and reports results to listeners
 * through a main-looper Handler. startSetup checks billing support at once and records the outcome
 * in mSetupDone. queryInventoryAsync then collects verified purchases on a new thread and posts
 * them with a result that is an error unless setup succeeded. getPurchaseReceipt does the same
 * collection on the caller's thread. After dispose, posted callbacks that have not yet run are
 * dropped, since each one checks mDisposed.
 */
package com.calvabex.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.calvabex.utils.Utils;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the Play billing service. Listeners are called on the main thread. Only purchases
 * signed with the app's licence key (IABConfig.getGoogleLicenseKey) count.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Negative, so it never equals BILLING_RESPONSE_RESULT_OK, and IabResult.isFailure reports it.
	 */
	public static final int IABHELPER_ERROR = -1000;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final String mSignatureKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	public IabHelper(Context context, String base64PublicKey) {
		mSignatureKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		int response = InAppBillingService.isBillingSupported();
		// Only an OK response marks setup done. Any other code is passed on in the result.
		mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
		final IabResult result = new IabResult(response, mSetupDone ? "Setup successful" : "Billing not supported");
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread("queryInventory") {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				// Purchases are gathered even when setup has not succeeded; only the result code
				// reflects that.
				for (Purchase purchase : getVerifiedPurchases())
					inventory.addPurchase(purchase);
				final IabResult result = mSetupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed")
						: new IabResult(IABHELPER_ERROR, "Billing not set up");
				mHandler.post(new Runnable() {
					public void run() {
						if (!mDisposed)
							listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}.start();
	}

	/**
	 * The data of the first valid purchase the user owns, or null.
	 */
	public String getPurchaseReceipt() {
		List<Purchase> purchases = getVerifiedPurchases();
		// Takes the first purchase in the iteration order of the map that getPurchases returns.
		// Returns null when no purchase verifies.
		return purchases.isEmpty() ? null : purchases.get(0).mOriginalJson;
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
	}

	private List<Purchase> getVerifiedPurchases() {
		List<Purchase> purchases = new ArrayList<Purchase>();
		// Each key is a purchase's JSON, and its value is the signature over that JSON.
		for (Map.Entry<String, String> entry : InAppBillingService.getPurchases().entrySet()) {
			try {
				// A purchase whose JSON lacks productId or does not parse makes the Purchase
				// constructor throw, and the catch below skips it.
				if (verify(entry.getKey(), entry.getValue()))
					purchases.add(new Purchase(entry.getKey()));
				else if (mDebugLog)
					Utils.log("IabHelper", "Purchase signature not valid: " + entry.getKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return purchases;
	}

	private boolean verify(String data, String signature) throws Exception {
		if (TextUtils.isEmpty(mSignatureKey) || TextUtils.isEmpty(signature))
			return false;
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(mSignatureKey, Base64.DEFAULT))));
		// The signature covers the UTF-8 bytes of the JSON string exactly as received, so it must
		// be checked before any reformatting.
		sig.update(data.getBytes("UTF-8"));
		return sig.verify(Base64.decode(signature, Base64.DEFAULT));
	}
}
