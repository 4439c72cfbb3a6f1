package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

/**
 * Whether the user may read an item in full.
 */
public class Subscription {

	public enum Status {
		/** Free item, store subscriber, or logged in with the section's product. */
		SL_SUBSCRIBED,
		/** Paid item, not logged in. */
		SL_NO_SUBSCRIPTION,
		/** Paid item, logged in without the section's product. */
		SL_LIMITED
	}

	public static Status getStatus(Context context, ContentTable.ContentItem item) {
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
		if (!item.isPaid() || userPrefs.isSubscribedToFreeContent())
			return Status.SL_SUBSCRIBED;
		if (!userPrefs.isLoggedIn() && !userPrefs.isLoggedInWithFacebook())
			return Status.SL_NO_SUBSCRIPTION;

		ProductsTable products = new ProductsTable();
		if (products.readProductList() && products.isSubscribedProduct(getProductCode(context, item.getSectionID())))
			return Status.SL_SUBSCRIBED;
		return Status.SL_LIMITED;
	}

	private static String getProductCode(Context context, long sectionId) {
		// Search results are not in the section list; they carry the search product.
		if (sectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID)
			return new ConfigPrefs.AppPrefs(context).getSearchProductCode();
		SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
		return (section == null) ? null : section.mProductCode;
	}
}
