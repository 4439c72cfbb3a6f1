/*
 * Keeps one process-wide SQLiteDatabase for the feed data in a static field and writes feed
 * sections and content items into it. initDatabase must run first: it sets the file path and
 * builds the helper, whose constructor opens the database and so runs onCreate or onUpgrade when
 * needed. Every other static method uses the shared mDatabase or reopens it through getDB.
 * parseSections records ad-related section settings in preferences and then saves the sections on
 * a background thread, while saveContent writes content rows in one transaction on the caller's
 * thread.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import java.util.Vector;

public class Database extends SQLiteOpenHelper {
	/**
	 * Shared by all static methods; set by initDB and replaced by getDB when it is missing, closed
	 * or read-only.
	 */
	private static SQLiteDatabase mDatabase = null;
	private static final String DB_NAME = "FeedDatabase.db";
	/**
	 * Assigned only in initDatabase, so getDB can reopen the file only after that call.
	 */
	private static String DB_PATH;

	private Database(Context ctx, int dbVersion) {
		super(ctx, DB_NAME, null, dbVersion);
		// Opening here runs onCreate or onUpgrade before initDatabase returns; the helper object
		// itself is not kept.
		initDB();
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException {
		new ContentTable().createContentTable(db);
		new SectionTable().createSectionTable(db);
		new ProductsTable().createProductsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored row of these tables and rebuilds them empty rather than
		// migrating data.
		if (oldVersion != newVersion) {
			db.execSQL("DROP TABLE IF EXISTS content");
			db.execSQL("DROP TABLE IF EXISTS saved_content");
			db.execSQL("DROP TABLE IF EXISTS category");
			db.execSQL("DROP TABLE IF EXISTS productCodes");
			onCreate(db);
			// Fires after the tables are recreated so the registered listener can reload data that
			// was just dropped.
			mDatabaseChangeListener.onDatabaseChanged();
		}
	}

	public static void initDatabase(Context ctx) {
		// A second call does nothing while the shared handle exists, so the version resource is
		// read only once.
		if (mDatabase == null) {
			DB_PATH = "/data/data/" + ctx.getPackageName() + "/databases/";
			int dbVersion = ctx.getResources().getInteger(R.integer.dbVersion);
			new Database(ctx, dbVersion);
		}
	}

	private void initDB() {
		try {
			mDatabase = getWritableDatabase();
			if (mDatabase == null)
				mDatabase = getDB();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the first attempt threw, this retry lets a second failure propagate to the caller of
		// initDatabase.
		if (mDatabase == null)
			mDatabase = getWritableDatabase();
	}

	public static SQLiteDatabase getDB() {
		try {
			// Reopens without a read-only flag so later inserts and transactions get a writable
			// handle; an open, writable handle is returned unchanged.
			if ((mDatabase == null) || (!mDatabase.isOpen())
					|| (mDatabase.isReadOnly()))
				mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME,
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mDatabase;
	}

	public static Vector<SectionTable.Section> parseSections(
			final Context context, Vector<SectionTable.Section> sections) {
		try {
			final ConfigPrefs.AppPrefs preferences = new ConfigPrefs.AppPrefs(context);
			final int count = sections.size();
			int vid = -1;
			final int videoSection;
			final String videoAdsSectionName = preferences.getVideoAdKey();

			// If several sections match a rule, the last one in the list wins, since each match
			// overwrites the same preference key.
			for (int i = 0; i < count; i++) {
				final String itemName = sections.get(i).getSectionName();
				if (itemName.equals(videoAdsSectionName)) {
					vid = sections.get(i).getSectionId();
					preferences.setInt("WHIZ_APP_PREFS",
							"video_ad_category_id", vid);
				} else {
					String atype = sections.get(i).getSectionAType();
					String label = sections.get(i).getSectionLabel();
					if (atype.equalsIgnoreCase("isay")) {
						preferences.setString("WHIZ_APP_PREFS",
								"isay_title", label);
					}
				}
			}
			// Copied into finals so the anonymous thread can capture them.
			videoSection = vid;
			final Vector<SectionTable.Section> finalSecList = sections;
			Thread th = new Thread("SaveSections()") {
				public void run() {
					saveSections(context, finalSecList, videoSection);
				}
			};
			// The vector is returned before the save finishes, so callers cannot rely on the
			// sections table being updated yet.
			th.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure in the loop returns null and starts no save thread.
			sections = null;
		}
		return sections;
	}

	private static void saveSections(Context ctx,
			Vector<SectionTable.Section> sections, final int videoSection) {
		SectionTable sectionTable = null;
		ConfigPrefs.UserPrefs userPrefs = null;
		ContentValues contentValues = null;
		int i = 0, count = 0;
		try {
			sectionTable = new SectionTable();
			sectionTable.deleteAllSections();
			userPrefs = new ConfigPrefs.UserPrefs(ctx);
			// The cache flag is cleared before writing and set again only after the loop
			// completes, so a failed rebuild leaves it false.
			userPrefs.setCacheAvilable(false);
			mDatabase.beginTransaction();
			count = sections.size();
			for (i = 0; i < count; i++) {

				// the video ad section is not stored
				if (!(sections.get(i).getSectionId() == videoSection))
				{
					contentValues = new ContentValues();
					contentValues.put("_id", sections.get(i)
							.getSectionId());
					contentValues
							.put("parent_id", sections.get(i)
									.getParentId());
					contentValues.put("name",
							sections.get(i).getSectionName());
					contentValues.put("atype",
							sections.get(i).getSectionAType());
					contentValues.put("label",
							sections.get(i).getSectionLabel());
					contentValues.put("source_uri",
							sections.get(i).getSourceUri());
					// Order values are the input indexes, counting the skipped video section, so a
					// video section at index 1 leaves stored orders 0, 2, 3. When no section
					// matched, videoSection is -1 and only a section with id -1 would be skipped.
					contentValues.put("\"order\"", i);
					contentValues.put("favorite", sections
							.get(i).isFavorite());
					contentValues.put("favorite_order", i);
					contentValues.put("product_code",
							sections.get(i).getProductCode());
					contentValues.put("device", sections.get(i)
							.getDevice());
					contentValues.put("use_feature_story", sections
							.get(i).getUseFeatureStory());
					contentValues.put("inline_ad_frequency", sections.get(i)
							.getInlineAdFrequency());
					contentValues.put("parser_type",
							sections.get(i).getParserType());
					contentValues.put("dfp_banner_ad", sections
							.get(i).getDfpBannerAd());
					contentValues.put("dfp_fullpage_ad_portrait",
							sections.get(i).getDfpFullPageAdPortrait());
					contentValues.put("dfp_fullpage_ad_landscape",
							sections.get(i).getDfpFullPageAdLandscape());
					contentValues.put("dfp_article_ad_landscape",
							sections.get(i).getDfpArticleAdLandscape());
					contentValues.put("dfp_article_ad_portrait",
							sections.get(i).getDfpArticleAdPortrait());
					contentValues.put("preroll_url_phone",
							sections.get(i).getPrerollAdUrl());
					sectionTable.addSection(mDatabase, contentValues);
				}
			}
			mDatabase.setTransactionSuccessful();
			// After a completed loop i equals count, so the cache is marked available whenever at
			// least one section was passed in, even if that was only the video section.
			if (count > 0 && i > 0)
				userPrefs.setCacheAvilable(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// An exception before setTransactionSuccessful makes endTransaction roll back
				// every insert made in this call.
				if (mDatabase.inTransaction())
					mDatabase.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Returns true only when every item was inserted; the finally block ends and commits the
	 * transaction before the true result reaches the caller, while any exception rolls back all
	 * rows and yields false.
	 */
	public static boolean saveContent(Vector<ContentTable.ContentItem> items) {
		ContentTable contentTable = null;
		Long id = null;
		int count = 0;
		ContentTable.ContentItem item = null;
		ContentValues contentValues = null;
		try {
			mDatabase.beginTransaction();
			contentTable = new ContentTable();

			count = items.size();
			for (int i = 0; i < count; i++) {
				item = items.get(i);
				id = Long.valueOf(item.getContentId());
				contentValues = new ContentValues();
				contentValues.put("_id", id);
				contentValues.put("category_id",
						item.getSectionID());
				contentValues.put("sub_category_id",
						item.getSubSectionID());
				contentValues.put("paid", item.isPaid());
				contentValues.put("asset_id", item.getAssetId());
				// A null date leaves pub_date out of the values for that row.
				if (item.getPubDate() != null)
					contentValues.put("pub_date", item.getPubDate()
							.toString());
				contentValues.put("offset", item.getUseOffset());
				contentValues.put("author", item.getAuthor());
				contentValues.put("type", item.getType());
				contentValues.put("subtype", item.getSubType());
				contentValues.put("title", item.getTitle());
				contentValues.put("description",
						item.getDescription());
				contentValues.put("content", item.getContent());
				contentValues.put("comments_url",
						item.getCommentsUrl());
				contentValues.put("icon_uri",
						item.getIconPath());
				contentValues.put("caption", item.getCaption());
				contentValues.put("uri", item.getUri());
				contentValues.put("dfxp", item.getDfxpUri());
				contentValues.put("parent_id",
						item.getParentId());
				contentValues.put("favorite", item.isFavorite());
				contentValues.put("sticky", item.isSticky());
				contentValues.put("priority", item.getPriority());
				// Stores each item's position in the given vector so the feed order can be
				// restored.
				contentValues.put("sort_order", i);
				contentValues.put("media", item.getMediaList());
				contentValues.put("mediaCount",
						item.getMediaCount());
				contentValues.put("hasVideo", item.hasVideo());
				contentValues.put("share_url",
						item.getShareUrl());
				// getDB hands back the same handle that began the transaction as long as it stays
				// open and writable, so each insert joins that transaction.
				contentTable.addContent(getDB(), contentValues);
			}
			mDatabase.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (mDatabase.inTransaction())
					mDatabase.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Static, so one listener serves the whole process and a new registration replaces the
	 * previous one.
	 */
	private static DatabaseChangeListener mDatabaseChangeListener = null;

	public static void setDatabaseChangeListener(
			DatabaseChangeListener listener) {
		mDatabaseChangeListener = listener;
	}

	public interface DatabaseChangeListener {
		public void onDatabaseChanged();
	}
}
