package com.calvabex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
