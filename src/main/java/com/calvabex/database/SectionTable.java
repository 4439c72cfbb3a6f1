/*
 * Maps the "category" table to Section objects and back. createSectionTable builds the schema,
 * addSection inserts one row of ContentValues through a database handed in by the caller, and
 * deleteAllSections clears every row; the readers and setLastUpdated go through Database.getDB()
 * instead. getSectionList turns each row into a Section, while getDefaultFavoriteSectionIds and
 * the single-column getters read only what they need, and each of them closes its cursor in
 * finally. Database errors are printed and become null or no change instead of being thrown.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * The section list of the publication (table "category"), written by Database.saveSections,
 * with the time each section's content was last fetched.
 */
public class SectionTable {
	/**
	 * Table and column names are instance fields, so callers need a SectionTable object to reach
	 * them. Keys put in ContentValues for addSection must use these same names.
	 */
	public final String SECTION_TABLE = "category";
	public final String KEY_SECTION_ID = "_id";
	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_NAME = "name";
	public final String KEY_ATYPE = "atype";
	public final String KEY_LABEL = "label";
	public final String KEY_SOURCE_URI = "source_uri";
	/**
	 * Quoted because ORDER is an SQL keyword. The quotes become part of the name wherever this
	 * constant is used in SQL or as a sort clause.
	 */
	public final String KEY_ORDER = "\"order\"";
	public final String KEY_FAVORITE = "favorite";
	public final String KEY_FAVORITE_ORDER = "favorite_order";
	public final String KEY_PRODUCT_CODE = "product_code";
	public final String KEY_DEVICE = "device";
	public final String KEY_USE_FEATURE_STORY = "use_feature_story";
	public final String KEY_INLINE_AD_FREQUENCY = "inline_ad_frequency";
	public final String KEY_PARSER_TYPE = "parser_type";
	public final String KEY_DFP_BANNER_AD = "dfp_banner_ad";
	public final String KEY_DFP_FULLPAGE_AD_PORTRAIT = "dfp_fullpage_ad_portrait";
	public final String KEY_DFP_FULLPAGE_AD_LANDSCAPE = "dfp_fullpage_ad_landscape";
	public final String KEY_DFP_ARTICLE_AD_LANDSCAPE = "dfp_article_ad_landscape";
	public final String KEY_DFP_ARTICLE_AD_PORTRAIT = "dfp_article_ad_portrait";
	public final String KEY_PREROLL_URL = "preroll_url_phone";
	/**
	 * Written by setLastUpdated. The column default of 0 makes getLastUpdated report a fresh row
	 * as never updated. It is not read into Section.
	 */
	public final String KEY_LAST_UPDATED = "last_updated";

	/**
	 * Holds one row's values as getSectionList reads them. The order, favorite order and
	 * last-updated columns are not carried.
	 */
	public static class Section {
		private int mSectionId;
		private int mParentId;
		private String mSectionName;
		private String mSectionLabel;
		private String mSectionAType;
		private String mSourceUri;
		private String mProductCode;
		private String mDevice;
		private boolean mFavorite;
		private boolean mUseFeatureStory;
		private int mInlineAdFrequency;
		private String mParserType;
		private String mDfpBannerAd;
		private String mDfpFullPageAdPortrait;
		private String mDfpFullPageAdLandscape;
		private String mDfpArticleAdLandscape;
		private String mDfpArticleAdPortrait;
		private String mPrerollAdUrl;

		public int getSectionId() { return mSectionId; }
		public void setSectionId(int id) { mSectionId = id; }
		public int getParentId() { return mParentId; }
		public void setParentId(int id) { mParentId = id; }
		public String getSectionName() { return mSectionName; }
		public void setSectionName(String name) { mSectionName = name; }
		public String getSectionLabel() { return mSectionLabel; }
		public void setSectionLabel(String label) { mSectionLabel = label; }
		public String getSectionAType() { return mSectionAType; }
		public void setSectionAType(String atype) { mSectionAType = atype; }
		public String getSourceUri() { return mSourceUri; }
		public void setSourceUri(String uri) { mSourceUri = uri; }
		public String getProductCode() { return mProductCode; }
		public void setProductCode(String code) { mProductCode = code; }
		public String getDevice() { return mDevice; }
		public void setDevice(String device) { mDevice = device; }
		public boolean isFavorite() { return mFavorite; }
		public void setFavorite(boolean favorite) { mFavorite = favorite; }
		public boolean getUseFeatureStory() { return mUseFeatureStory; }
		public void setUseFeatureStory(boolean use) { mUseFeatureStory = use; }
		public int getInlineAdFrequency() { return mInlineAdFrequency; }
		public void setInlineAdFrequency(int frequency) { mInlineAdFrequency = frequency; }
		public String getParserType() { return mParserType; }
		public void setParserType(String type) { mParserType = type; }
		public String getDfpBannerAd() { return mDfpBannerAd; }
		public void setDfpBannerAd(String ad) { mDfpBannerAd = ad; }
		public String getDfpFullPageAdPortrait() { return mDfpFullPageAdPortrait; }
		public void setDfpFullPageAdPortrait(String ad) { mDfpFullPageAdPortrait = ad; }
		public String getDfpFullPageAdLandscape() { return mDfpFullPageAdLandscape; }
		public void setDfpFullPageAdLandscape(String ad) { mDfpFullPageAdLandscape = ad; }
		public String getDfpArticleAdLandscape() { return mDfpArticleAdLandscape; }
		public void setDfpArticleAdLandscape(String ad) { mDfpArticleAdLandscape = ad; }
		public String getDfpArticleAdPortrait() { return mDfpArticleAdPortrait; }
		public void setDfpArticleAdPortrait(String ad) { mDfpArticleAdPortrait = ad; }
		public String getPrerollAdUrl() { return mPrerollAdUrl; }
		public void setPrerollAdUrl(String url) { mPrerollAdUrl = url; }

		/**
		 * A section marked "phone" or "tablet" shows only on that kind of device; any other
		 * device value shows on both.
		 */
		public boolean canInclude(boolean isTablet) {
			// Matching ignores case, so "Phone" or "TABLET" count. A null device or any other
			// value falls through to true. Example: device "phone" with isTablet true gives false.
			if ("phone".equalsIgnoreCase(mDevice))
				return !isTablet;
			if ("tablet".equalsIgnoreCase(mDevice))
				return isTablet;
			return true;
		}
	}

	public void createSectionTable(SQLiteDatabase db) {
		// IF NOT EXISTS leaves an existing table untouched, so a change to this column list does
		// not alter a table that was already created. _id as INTEGER PRIMARY KEY aliases SQLite's
		// rowid, so an insert without it gets the next id. Flags and counters default to 0.
		String createTable = "CREATE TABLE IF NOT EXISTS " + SECTION_TABLE + " ("
				+ KEY_SECTION_ID + " INTEGER PRIMARY KEY, "
				+ KEY_PARENT_ID + " INTEGER DEFAULT 0, "
				+ KEY_NAME + " TEXT, "
				+ KEY_ATYPE + " TEXT, "
				+ KEY_LABEL + " TEXT, "
				+ KEY_SOURCE_URI + " TEXT, "
				+ KEY_ORDER + " INTEGER DEFAULT 0, "
				+ KEY_FAVORITE + " INTEGER DEFAULT 0, "
				+ KEY_FAVORITE_ORDER + " INTEGER DEFAULT 0, "
				+ KEY_PRODUCT_CODE + " TEXT, "
				+ KEY_DEVICE + " TEXT, "
				+ KEY_USE_FEATURE_STORY + " INTEGER DEFAULT 0, "
				+ KEY_INLINE_AD_FREQUENCY + " INTEGER DEFAULT 0, "
				+ KEY_PARSER_TYPE + " TEXT, "
				+ KEY_DFP_BANNER_AD + " TEXT, "
				+ KEY_DFP_FULLPAGE_AD_PORTRAIT + " TEXT, "
				+ KEY_DFP_FULLPAGE_AD_LANDSCAPE + " TEXT, "
				+ KEY_DFP_ARTICLE_AD_LANDSCAPE + " TEXT, "
				+ KEY_DFP_ARTICLE_AD_PORTRAIT + " TEXT, "
				+ KEY_PREROLL_URL + " TEXT, "
				+ KEY_LAST_UPDATED + " INTEGER DEFAULT 0)";
		db.execSQL(createTable);
	}

	public void deleteAllSections() {
		try {
			// A null where clause deletes every row. Any error is printed and nothing is thrown to
			// the caller.
			Database.getDB().delete(SECTION_TABLE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long addSection(SQLiteDatabase db, ContentValues values) {
		// Uses the database handed in rather than Database.getDB(), so the insert runs on whatever
		// handle or transaction the caller holds. SQLiteDatabase.insert returns the new row id, or
		// -1 when the insert fails, for example on a duplicate _id.
		return db.insert(SECTION_TABLE, null, values);
	}

	/**
	 * All sections (parentId -1) or the children of parentId, sorted by orderBy; null on failure.
	 */
	public Vector<Section> getSectionList(int parentId, String orderBy) {
		Cursor cur = null;
		try {
			// A parentId of -1 means no filter, so both selection and args are null. Example:
			// parentId 7 gives "parent_id = ?" bound to "7". orderBy is passed straight through,
			// so null leaves the row order to SQLite.
			String selection = (parentId == -1) ? null : KEY_PARENT_ID + " = ?";
			String[] args = (parentId == -1) ? null : new String[] { String.valueOf(parentId) };
			cur = Database.getDB().query(SECTION_TABLE, null, selection, args, null, null, orderBy);
			// Sized to the row count up front. No matching rows gives an empty Vector; null is
			// kept for a failed query.
			Vector<Section> sections = new Vector<Section>(cur.getCount());
			while (cur.moveToNext()) {
				Section section = new Section();
				// Columns are looked up by name. If the table lacks one of them,
				// getColumnIndexOrThrow throws, the catch below handles it, and the method returns
				// null.
				section.setSectionId(cur.getInt(cur.getColumnIndexOrThrow(KEY_SECTION_ID)));
				section.setParentId(cur.getInt(cur.getColumnIndexOrThrow(KEY_PARENT_ID)));
				section.setSectionName(cur.getString(cur.getColumnIndexOrThrow(KEY_NAME)));
				section.setSectionAType(cur.getString(cur.getColumnIndexOrThrow(KEY_ATYPE)));
				section.setSectionLabel(cur.getString(cur.getColumnIndexOrThrow(KEY_LABEL)));
				section.setSourceUri(cur.getString(cur.getColumnIndexOrThrow(KEY_SOURCE_URI)));
				// Any nonzero value counts as favorite here.
				section.setFavorite(cur.getInt(cur.getColumnIndexOrThrow(KEY_FAVORITE)) != 0);
				section.setProductCode(cur.getString(cur.getColumnIndexOrThrow(KEY_PRODUCT_CODE)));
				section.setDevice(cur.getString(cur.getColumnIndexOrThrow(KEY_DEVICE)));
				section.setUseFeatureStory(cur.getInt(cur.getColumnIndexOrThrow(KEY_USE_FEATURE_STORY)) != 0);
				section.setInlineAdFrequency(cur.getInt(cur.getColumnIndexOrThrow(KEY_INLINE_AD_FREQUENCY)));
				section.setParserType(cur.getString(cur.getColumnIndexOrThrow(KEY_PARSER_TYPE)));
				section.setDfpBannerAd(cur.getString(cur.getColumnIndexOrThrow(KEY_DFP_BANNER_AD)));
				section.setDfpFullPageAdPortrait(cur.getString(cur.getColumnIndexOrThrow(KEY_DFP_FULLPAGE_AD_PORTRAIT)));
				section.setDfpFullPageAdLandscape(cur.getString(cur.getColumnIndexOrThrow(KEY_DFP_FULLPAGE_AD_LANDSCAPE)));
				section.setDfpArticleAdLandscape(cur.getString(cur.getColumnIndexOrThrow(KEY_DFP_ARTICLE_AD_LANDSCAPE)));
				section.setDfpArticleAdPortrait(cur.getString(cur.getColumnIndexOrThrow(KEY_DFP_ARTICLE_AD_PORTRAIT)));
				section.setPrerollAdUrl(cur.getString(cur.getColumnIndexOrThrow(KEY_PREROLL_URL)));
				sections.add(section);
			}
			return sections;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally also runs after the return above, so the cursor is released on
			// every path.
			if (cur != null)
				cur.close();
		}
		return null;
	}

	/**
	 * Ids of the sections marked favorite, in their favorite order; null if there are none.
	 */
	public Vector<Integer> getDefaultFavoriteSectionIds() {
		Cursor cur = null;
		try {
			// Only rows whose favorite column equals 1 match, sorted by favorite_order ascending.
			// Only _id is projected, so it is at index 0 below.
			cur = Database.getDB().query(SECTION_TABLE, new String[] { KEY_SECTION_ID }, KEY_FAVORITE + " = ?",
					new String[] { "1" }, null, null, KEY_FAVORITE_ORDER);
			// No favorites returns null rather than an empty Vector, the same value a failure
			// gives.
			if (cur.getCount() == 0)
				return null;
			Vector<Integer> ids = new Vector<Integer>(cur.getCount());
			while (cur.moveToNext())
				ids.add(cur.getInt(0));
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;
	}

	public String getArticleBannerAd(int sectionId, boolean isLandscape) {
		// Landscape reads the landscape article ad column, otherwise the portrait one. The result
		// is null when the section is missing, the column is null, or the query fails.
		return getString(sectionId, isLandscape ? KEY_DFP_ARTICLE_AD_LANDSCAPE : KEY_DFP_ARTICLE_AD_PORTRAIT);
	}

	/**
	 * Time (ms) the section's content was last stored; 0 if never.
	 */
	public long getLastUpdated(int sectionId) {
		String value = getString(sectionId, KEY_LAST_UPDATED);
		// getString gives the integer column as text; for example "5000" becomes 5000. A missing
		// row gives null and so 0.
		return (value == null) ? 0 : Long.parseLong(value);
	}

	public void setLastUpdated(int sectionId, long lastUpdated) {
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_LAST_UPDATED, lastUpdated);
			// Only the row with this id changes. If no such row exists, nothing is inserted and
			// the call has no effect; errors are printed.
			Database.getDB().update(SECTION_TABLE, values, KEY_SECTION_ID + " = ?",
					new String[] { String.valueOf(sectionId) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one column of the row with this id as a String. Because _id is the primary key, at
	 * most one row matches, and Cursor.getString turns an INTEGER value into its text. Returns
	 * null when no row matches, the value is NULL, or the query throws.
	 */
	private String getString(int sectionId, String column) {
		Cursor cur = null;
		try {
			cur = Database.getDB().query(SECTION_TABLE, new String[] { column }, KEY_SECTION_ID + " = ?",
					new String[] { String.valueOf(sectionId) }, null, null, null);
			if (cur.moveToFirst())
				return cur.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;
	}
}
