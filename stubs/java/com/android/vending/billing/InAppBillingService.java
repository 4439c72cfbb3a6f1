// Stand-in for Google Play's in-app billing service (not served here): billing is supported and
// nothing is bought, so it answers unpaid; only a test may add a signed purchase.
package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {
	public static final int RESULT_OK = 0;

	/** Purchase JSON -> its signature; empty for the app. */
	public static final Map<String, String> purchases = new LinkedHashMap<String, String>();

	public static int isBillingSupported() {
		return RESULT_OK;
	}

	public static synchronized Map<String, String> getPurchases() {
		return new LinkedHashMap<String, String>(purchases);
	}
}
