/*
 * Stores article rows in two SQLite tables with identical columns, a live "content" table and a
 * "saved_content" table, each keyed by the pair of category id and asset id, and reads them back
 * as ContentItem objects. Callers write live rows through addContent with their own ContentValues.
 * saveStory copies one live row into the saved table, and the read, check and delete methods then
 * work on one table or the other. Most methods take the connection from Database.getDB();
 * createContentTable, addContent and getGalleryContent take it as a parameter. The database
 * methods catch their exceptions rather than throwing, so callers see failure only as a null,
 * false or -1 result where there is one. ContentItem is the serializable row object, equal by
 * asset id and ordered newest publication time first.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentTable {
	
	/*
	 * Member Variables
	 */
	
	public static final String SAVED_CONTENT_TABLE = "saved_content";
	
	/**
	 * Content table name
	 */
	public final String CONTENT_TABLE = "content";
	
	/**
	 * These column names are instance fields, not static, so code needs a ContentTable object to
	 * use them. "_id" is not part of the primary key; the key is (category_id, asset_id), so one
	 * asset id can appear once per category.
	 */
	public final String KEY_CONTENT_ID = "_id";
	public final String KEY_CATEGORY_ID = "category_id";
	public final String KEY_SUBCATEGORY_ID = "sub_category_id";
	public final String KEY_PAID = "paid";
	public final String KEY_ASSET_ID = "asset_id";
	public final String KEY_PUBDATE = "pub_date";
	public final String KEY_OFFSET = "offset";
	public final String KEY_AUTHOR = "author";
	public final String KEY_TYPE = "type";
	public final String KEY_SUB_TYPE = "subtype";
	public final String KEY_TITLE = "title";
	public final String KEY_DESCRIPTION = "description";
	public final String KEY_ICON_URI = "icon_uri";
	public final String KEY_CONTENT = "content";
	public final String KEY_COMMENTS_URL = "comments_url";
	public final String KEY_CAPTION = "caption";
	public final String KEY_URI = "uri";
	public final String KEY_DFXP_URI = "dfxp";
	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public final String KEY_STICKY = "sticky";
	public final String KEY_PRIORITY = "priority";
	public final String KEY_ORDER = "sort_order";
	public final String KEY_MEDIA = "media";
	public final String KEY_SHARE_URL = "share_url";
	public final String KEY_HAS_VIDEO = "hasVideo";
	public final String KEY_MEDIA_COUNT = "mediaCount";

	/*
	 * Member Methods
	 */

	/**
	 * Creates the content table
	 * @param db_connection
	 */
	public void createContentTable(SQLiteDatabase db_connection)
	{
		// Both tables are created inside one try, so if the first statement fails the saved table
		// is not attempted either.
		try {
			
			// "IF NOT EXISTS" leaves an existing table untouched, so a column added to this string
			// never reaches a database whose table was already created. The saved table below must
			// keep the same columns, because saveStory copies rows column by column.
			String createTable = "CREATE TABLE IF NOT EXISTS " + CONTENT_TABLE +	" (" + 
								KEY_CONTENT_ID + " INTEGER, " + 
								KEY_CATEGORY_ID + " INTEGER DEFAULT -1, " +
								KEY_SUBCATEGORY_ID + " INTEGER DEFAULT -1, " +
								KEY_PAID + " INTEGER DEFAULT 0, " + 
								KEY_ASSET_ID + " TEXT NOT NULL, " +
								KEY_PUBDATE + " DATE, " +
								KEY_OFFSET + " TEXT, " +
								KEY_AUTHOR + " TEXT, " + 
								KEY_TYPE + " TEXT NOT NULL, " +
								KEY_SUB_TYPE + " TEXT, " + 
								KEY_TITLE + " TEXT NOT NULL, " +
								KEY_DESCRIPTION + " TEXT, " +
								KEY_CONTENT + " TEXT, " + 
								KEY_COMMENTS_URL + " TEXT , " +
								KEY_ICON_URI + " TEXT, " + 
								KEY_CAPTION + " TEXT, " +
								KEY_URI + " TEXT NOT NULL, " +
								KEY_DFXP_URI + " TEXT, " +				
								KEY_PARENT_ID + " INTEGER DEFAULT -1, " + 
								KEY_FAVORITE + " INTEGER DEFAULT 0, " + 
								KEY_STICKY + " INTEGER DEFAULT 0, " + 
								KEY_ORDER + " INTEGER DEFAULT 0, " +
								KEY_MEDIA + " TEXT, " + 
								KEY_SHARE_URL + " TEXT, " + 
								KEY_PRIORITY + " INTEGER DEFAULT 0, " +
								KEY_MEDIA_COUNT + " INTEGER DEFAULT 0, " + 
								KEY_HAS_VIDEO + " INTEGER DEFAULT 0, " + 
								"PRIMARY KEY (" + KEY_CATEGORY_ID + ", " + KEY_ASSET_ID + ")) ";
			db_connection.execSQL(createTable);
			
			//create saved table
			createTable = "CREATE TABLE IF NOT EXISTS " + SAVED_CONTENT_TABLE +	" (" + 
					KEY_CONTENT_ID + " INTEGER, " + 
					KEY_CATEGORY_ID + " INTEGER DEFAULT -1, " +
					KEY_SUBCATEGORY_ID + " INTEGER DEFAULT -1, " +
					KEY_PAID + " INTEGER DEFAULT 0, " + 
					KEY_ASSET_ID + " TEXT NOT NULL, " +
					KEY_PUBDATE + " DATE, " +
					KEY_OFFSET + " TEXT, " +
					KEY_AUTHOR + " TEXT, " + 
					KEY_TYPE + " TEXT NOT NULL, " +
					KEY_SUB_TYPE + " TEXT, " + 
					KEY_TITLE + " TEXT NOT NULL, " +
					KEY_DESCRIPTION + " TEXT, " +
					KEY_CONTENT + " TEXT, " + 
					KEY_COMMENTS_URL + " TEXT , " +
					KEY_ICON_URI + " TEXT, " + 
					KEY_CAPTION + " TEXT, " +
					KEY_URI + " TEXT NOT NULL, " +
					KEY_DFXP_URI + " TEXT, " +				
					KEY_PARENT_ID + " INTEGER DEFAULT -1, " + 
					KEY_FAVORITE + " INTEGER DEFAULT 0, " + 
					KEY_STICKY + " INTEGER DEFAULT 0, " + 
					KEY_ORDER + " INTEGER DEFAULT 0, " +
					KEY_MEDIA + " TEXT, " + 
					KEY_SHARE_URL + " TEXT, " + 
					KEY_PRIORITY + " INTEGER DEFAULT 0, " +
					KEY_MEDIA_COUNT + " INTEGER DEFAULT 0, " + 
					KEY_HAS_VIDEO + " INTEGER DEFAULT 0, " + 
					"PRIMARY KEY (" + KEY_CATEGORY_ID + ", " + KEY_ASSET_ID + ")) ";
			db_connection.execSQL(createTable);
			
		} 
		catch (Exception ex) {
			// A failure is only printed; the caller is not told that the tables may be missing.
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Add content to the content table
	 * @param db_connection
	 * @param content
	 */
	public long addContent(SQLiteDatabase db_connection, ContentValues content)
	{
		// -1 matches what SQLiteDatabase.insert itself returns on failure, for example when the
		// (category_id, asset_id) pair already exists. A duplicate is therefore rejected rather
		// than replacing the old row.
		long result = -1;
		try {
			result = db_connection.insert(CONTENT_TABLE, null, content);
		} 
		catch (Exception ex) {
		} 
		finally {
		}
		return result;
	}
	
	/**
	 * The category id is passed on, but the saved-table branch of the query does not filter on it.
	 */
	public ContentItem getSavedStoryContent(String assetId, int categoryId)
	{
		return getStoryContent(assetId, true, categoryId);
	}

	public ContentItem getStoryContent(String assetId, int categoryId)
	{
		return getStoryContent(assetId, false, categoryId);
	}

	/**
	 * Returns the first matching row as a ContentItem, or null when no row matches or the read
	 * fails. Content id, asset id, type and subtype are not read here, so they keep their defaults
	 * (-1 and null).
	 */
	private ContentItem getStoryContent(String assetId, boolean isSaved, int categoryId)
	{
		Cursor cursor = null;

		try {
			SQLiteDatabase db = Database.getDB();
			if (isSaved) {
				// Matches on asset id alone. If the same asset is saved under several categories,
				// whichever row the cursor returns first is used.
				cursor = db.query(SAVED_CONTENT_TABLE, null, KEY_ASSET_ID + "=?",
						new String[] {String.valueOf(assetId)}, null, null, null);
			} else {
				// The category id is joined into the SQL as a number, while the asset id is bound
				// as an argument.
				cursor = db.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" + categoryId + " AND " +
						KEY_ASSET_ID + "=?", new String[] {String.valueOf(assetId)}, null, null, null);
			}
			
			if (cursor != null && cursor.moveToFirst())
			{
				ContentItem vo = new ContentItem();
				vo.setSectionId(cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				vo.setIsPaid(cursor.getInt(cursor.getColumnIndex(KEY_PAID)) != 0);

				Timestamp date = null;
				// Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.f]" form. A null column or any
				// other format throws, and the catch leaves the date null instead of failing the
				// whole row.
				try { date = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE))); } 
				catch (Exception ex) {}

				vo.setPubDate(date);
				// The offset column is read as an integer, and any nonzero value turns on offset
				// handling for getSortTime.
				vo.setUseOffset( cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0 );
				vo.setAuthor( cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)) );
				
				vo.setTitle( cursor.getString(cursor.getColumnIndex(KEY_TITLE)) );
				vo.setDescription( cursor.getString( cursor.getColumnIndex(KEY_DESCRIPTION) ));
				vo.setContent( cursor.getString( cursor.getColumnIndex(KEY_CONTENT) ));
				vo.setCommentsUrl( cursor.getString( cursor.getColumnIndex(KEY_COMMENTS_URL) ));
				vo.setIconPath( cursor.getString( cursor.getColumnIndex(KEY_ICON_URI) ));
				vo.setCaption( cursor.getString( cursor.getColumnIndex(KEY_CAPTION) ));
				vo.setUrl( cursor.getString( cursor.getColumnIndex(KEY_URI) ));
				vo.setDfxpUrl( cursor.getString( cursor.getColumnIndex(KEY_DFXP_URI) ));
				vo.setShareUrl( cursor.getString( cursor.getColumnIndex(KEY_SHARE_URL) ));
				
				// stored values are taken as they are, without scanning the media list
				vo.mMediaList = cursor.getString( cursor.getColumnIndex(KEY_MEDIA) );
				
				vo.mediaCount = cursor.getInt( cursor.getColumnIndex(KEY_MEDIA_COUNT) );
				vo.hasVideo = cursor.getInt( cursor.getColumnIndex(KEY_HAS_VIDEO) ) != 0;
				
				return vo;
			}
		}
		catch (Exception e) {
			// On an exception the method falls through to return null, the same as when no row is
			// found.
			e.printStackTrace();
		}
		finally {
			
			// The cursor is closed in finally, so it is released on the return inside the try as
			// well.
			if (cursor != null && !cursor.isClosed()) { 
				cursor.close(); 
			}
		}
		return null;
	}
	
	
	/**
	 * Checks if a story is saved
	 * @param assetId
	 * @return
	 */
	public boolean isSaved(String assetId, long sectionId)
	{
		// Unlike the story lookup, this check uses both the section id and the asset id, so a
		// story saved under another section reports false.
		boolean result = false;
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		
		try {
		
			// Only the asset id column is fetched, because the method needs only to know whether a
			// row exists.
			cursor = db.query(SAVED_CONTENT_TABLE, new String[] {KEY_ASSET_ID}, KEY_CATEGORY_ID + "=" + sectionId + " AND " +
					KEY_ASSET_ID + "=?", new String[] {String.valueOf(assetId)}, null, null, null);
		
			if (cursor != null && cursor.moveToFirst()) {
				
				result = true;
			}
		}
		catch (Exception e) {
		}
		finally {
		
			if (cursor != null && !cursor.isClosed()) { 
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Save a story
	 * @param assetId
	 * @return
	 */
	public boolean saveStory(String assetId, int sectionId)
	{
		boolean result = false;
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		
		try {
		
			// Finds the live row to copy; if none matches, nothing is inserted and the method
			// returns false.
			cursor = db.query(CONTENT_TABLE, null, KEY_CATEGORY_ID + "=" + sectionId + " AND " +
					KEY_ASSET_ID + "=?", new String[] {String.valueOf(assetId)}, null, null, null);
		
			if (cursor != null && cursor.moveToFirst()) {
				
				// Every column is copied one by one, so a new column must be added here as well or
				// it will be lost when a story is saved.
				ContentValues values = new ContentValues();
				
				values.put(KEY_CONTENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_CONTENT_ID)));
				values.put(KEY_CATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
				values.put(KEY_SUBCATEGORY_ID, cursor.getInt(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
				values.put(KEY_PAID, cursor.getInt(cursor.getColumnIndex(KEY_PAID)));
				values.put(KEY_ASSET_ID, cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)));
				values.put(KEY_PUBDATE, cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
				values.put(KEY_OFFSET, cursor.getString(cursor.getColumnIndex(KEY_OFFSET)));
				values.put(KEY_AUTHOR, cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)));
				values.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
				values.put(KEY_SUB_TYPE, cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)));
				values.put(KEY_TITLE, cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
				values.put(KEY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
				values.put(KEY_CONTENT, cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
				values.put(KEY_COMMENTS_URL, cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)));
				values.put(KEY_ICON_URI, cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
				values.put(KEY_CAPTION, cursor.getString(cursor.getColumnIndex(KEY_CAPTION)));
				values.put(KEY_URI, cursor.getString(cursor.getColumnIndex(KEY_URI)));
				values.put(KEY_DFXP_URI, cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)));
				values.put(KEY_PARENT_ID, cursor.getInt(cursor.getColumnIndex(KEY_PARENT_ID)));
				values.put(KEY_FAVORITE, cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE)));
				values.put(KEY_STICKY, cursor.getInt(cursor.getColumnIndex(KEY_STICKY)));
				values.put(KEY_ORDER, cursor.getInt(cursor.getColumnIndex(KEY_ORDER)));
				values.put(KEY_PRIORITY, cursor.getInt(cursor.getColumnIndex(KEY_PRIORITY)));
				values.put(KEY_MEDIA, cursor.getString(cursor.getColumnIndex(KEY_MEDIA)));
				values.put(KEY_SHARE_URL, cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
				values.put(KEY_MEDIA_COUNT, cursor.getInt(cursor.getColumnIndex(KEY_MEDIA_COUNT)));
				values.put(KEY_HAS_VIDEO, cursor.getInt(cursor.getColumnIndex(KEY_HAS_VIDEO)));
				
				// The insert result is not checked, so the return value reports only that the
				// source row was found, not that a saved row was written.
				db.insert(SAVED_CONTENT_TABLE, null, values);

				result = true;
			}
		}
		catch (Exception e) {
		}
		finally {
		
			if (cursor != null && !cursor.isClosed()) { 
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Removes a story with the given assetId from the saved stories database.
	 * @param assetId
	 * @return
	 */
	public boolean removeSavedStory(String assetId, long sectionId)
	{
		boolean result = false;
		try { 
			
			SQLiteDatabase db = Database.getDB(); 
			// Returns true only when at least one saved row with this section and asset pair was
			// removed.
			int rows = db.delete(SAVED_CONTENT_TABLE, KEY_CATEGORY_ID + "=" + sectionId + " AND " +
					KEY_ASSET_ID + "=?", new String[] {String.valueOf(assetId)}); 
			
			if (rows > 0) {
				result = true;
			}
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		return result;
	}
	
	/**
	 * Gallery contents
	 * @param db_connection
	 * @param galleryId
	 * @param context
	 * @return
	 */
	public Vector<ContentItem> getGalleryContent(SQLiteDatabase db_connection, long galleryId, Context context) {
		
		Vector<ContentItem> list = null;
		Cursor cursor = null;
    	
		try {
			
			// Selects the child rows whose parent_id equals galleryId. Only these six columns are
			// fetched, so every other ContentItem field stays at its default.
			cursor = db_connection.query(CONTENT_TABLE, 
					new String[] {KEY_CONTENT_ID, KEY_TITLE, 
								  KEY_DESCRIPTION, KEY_ICON_URI, 
								  KEY_URI, KEY_PARENT_ID}, 
					KEY_PARENT_ID + "=" + galleryId, 
					null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) 
			{
				// The vector is sized to the row count. When no rows match, the method returns
				// null rather than an empty vector.
				list = new Vector<ContentItem>(cursor.getCount());
	    		do {
	    			
	    			ContentItem ph = new ContentItem();
	    			// The parent id is fetched but not copied into the item, so getParentId()
	    			// returns -1 for gallery entries.
	    			ph.setContentId( cursor.getInt( cursor.getColumnIndex(KEY_CONTENT_ID) ));
	    			ph.setTitle( cursor.getString( cursor.getColumnIndex(KEY_TITLE) ));
	    			ph.setDescription( cursor.getString( cursor.getColumnIndex(KEY_DESCRIPTION) ));
	    			ph.setIconPath(cursor.getString( cursor.getColumnIndex(KEY_ICON_URI) ));
	    			ph.setUrl( cursor.getString( cursor.getColumnIndex(KEY_URI) ));
	    			
	    			list.add(ph);
	    		
	    		} while (cursor.moveToNext()) ;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null && !cursor.isClosed()) { 
				cursor.close(); 
			}
			// Runs after every call, whether or not rows were found or an exception occurred.
			System.gc();
		}
		return list;
	}
	
	/**
	 * Returns list of all content
	 * @param categoryId
	 * @param includeFullContent
	 * @return
	 */
	public Vector<ContentItem> getAllContentList(int categoryId, boolean includeFullContent)
	{
		// Reads the live table; a category id of -1 returns every category.
		return getAllContentList(categoryId, false, includeFullContent);
	}
	
	/**
	 * Returns list of save content
	 * @return
	 */
	public Vector<ContentItem> getSavedContentList()
	{
		// The 0 is ignored, because the saved branch runs its query with no where clause.
		return getAllContentList(0, true, true);
	}
	
	/**
	 * Returns the content that we got from the server
	 * @param isSaved
	 * @return
	 */
	public Vector<ContentItem> getAllContentList(int categoryId, boolean isSaved, boolean includeFullContent)
	{
		// Returns null when no rows match or the query fails; otherwise it holds one item per row,
		// in cursor order.
		Vector<ContentItem> content = null;
		SQLiteDatabase db = Database.getDB();
		Cursor cursor = null;
		
		try {
			
			if (isSaved)
			{
				// Saved rows are read with no filter and no ordering, so their order is whatever
				// SQLite returns.
				cursor = db.query(SAVED_CONTENT_TABLE, null, null, 
						null, null, null, null, null);
			}
			else 
			{
				
				String where = null;
				
				// -1 selects every category
				if (categoryId != -1) 
				{
					where = KEY_CATEGORY_ID + "=" + categoryId;
				}
				
				// Live rows are sorted by sort_order ascending. The category id is joined into the
				// where clause as a number.
				cursor = db.query(CONTENT_TABLE, null, where, 
						null, null, null, KEY_ORDER, null);

			}

			if (cursor.moveToFirst()) 
	    	{ 
				// When moveToFirst fails the vector stays null, so an empty table yields null
				// rather than an empty list.
				content = new Vector<ContentItem>(cursor.getCount());
	    		
				do {
					
					ContentItem p = new ContentItem();

					// The content id is read as a long here, while getGalleryContent reads it with
					// getInt.
					p.setContentId( cursor.getLong(cursor.getColumnIndex(KEY_CONTENT_ID)));
					p.setSectionId( cursor.getInt(cursor.getColumnIndex(KEY_CATEGORY_ID)));
					p.setIconPath( cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));
					
					Timestamp date = null;
	    			try { date = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE))); } 
	    			catch (Exception ex) {}
	    			
					p.setPubDate(date);
					p.setUseOffset( cursor.getInt(cursor.getColumnIndex(KEY_OFFSET)) != 0 );
					p.setUrl( cursor.getString(cursor.getColumnIndex(KEY_URI)) );
					p.setDfxpUrl( cursor.getString(cursor.getColumnIndex(KEY_DFXP_URI)) );
					p.setType( cursor.getString(cursor.getColumnIndex(KEY_TYPE)) );
					p.setSubType( cursor.getString(cursor.getColumnIndex(KEY_SUB_TYPE)) );
					p.setTitle( cursor.getString(cursor.getColumnIndex(KEY_TITLE)) );
					p.setDescription( cursor.getString( cursor.getColumnIndex(KEY_DESCRIPTION)) );
					p.setAssetId( cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID)) );
					// Any positive paid value counts as paid; getStoryContent instead treats any
					// nonzero value as paid.
					p.setIsPaid( cursor.getInt(cursor.getColumnIndex(KEY_PAID)) > 0 );
					// The stored media list is assigned directly instead of through setMediaList,
					// so scanMediaList does not run and the icon path, count and video flag keep
					// their stored values.
					p.mMediaList = cursor.getString(cursor.getColumnIndex(KEY_MEDIA));
					p.setCommentsUrl( cursor.getString(cursor.getColumnIndex(KEY_COMMENTS_URL)) );
					p.setShareUrl( cursor.getString(cursor.getColumnIndex(KEY_SHARE_URL)));
					
					p.mediaCount = cursor.getInt( cursor.getColumnIndex(KEY_MEDIA_COUNT) );
					p.hasVideo = cursor.getInt( cursor.getColumnIndex(KEY_HAS_VIDEO) ) != 0;
					
					// Without includeFullContent, subsection id and parent id stay -1, author
					// stays null, and favorite, sticky and priority keep false or 0. Body text and
					// caption are not read in either case.
					if (includeFullContent) 
					{
						
						p.setSubSectionId( cursor.getLong(cursor.getColumnIndex(KEY_SUBCATEGORY_ID)));
						p.setAuthor( cursor.getString(cursor.getColumnIndex(KEY_AUTHOR)) );
						p.setParentId( cursor.getInt( cursor.getColumnIndex(KEY_PARENT_ID) ));
						p.setIsFavorite( cursor.getInt( cursor.getColumnIndex(KEY_FAVORITE) ) > 0);
						p.setIsSticky( cursor.getInt( cursor.getColumnIndex(KEY_STICKY) ) > 0);
						p.setPriority( cursor.getInt( cursor.getColumnIndex(KEY_PRIORITY) ));
					}
					
					content.add(p);
					
				} while ( cursor.moveToNext() );
			}
	    	
		} 
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally {
    		
    		if (cursor != null && !cursor.isClosed()) { 
    			cursor.close(); 
    		}
    		System.gc();
    	}
    	
    	return content;
	
	}
	
	public String[] getVideoAdUrls(long videoAdsSectionId)
	{
		String[] result = null;
		Cursor cursor = null;
    	
		try {
			
			String[] columns = new String[] {KEY_URI};
			// Collects the uri of every live row in the given section, in no particular order.
			String selection = KEY_CATEGORY_ID + "=" + videoAdsSectionId;
			
			cursor = Database.getDB().query(CONTENT_TABLE, columns, selection, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) 
			{
				// The array has one slot per row, and the loop advances the cursor once per slot.
				// Index 0 works because only the uri column is requested. Null is returned when
				// nothing matches.
				result = new String[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); ++i)
				{
					result[i] = cursor.getString(0); //only 1 column
					cursor.moveToNext();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null && !cursor.isClosed()) { 
				cursor.close(); 
			}
		}
		return result;
	}
	
	/**
	 * Deletes the content from the given category
	 * @param categoryId
	 * @return
	 */
	public boolean deleteSectionContent(long categoryId)
	{
		boolean result = false;
		try { 
			SQLiteDatabase db_connection = Database.getDB(); 
			
			// Clears only the live table, so stories saved from this section stay in the saved
			// table.
			if (db_connection.delete(CONTENT_TABLE, KEY_CATEGORY_ID + "=" + categoryId, null) > 0) {
				result = true;
			}
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		return result;
	}
	
	/**
	 * Delete the associate gallery items for the parent id
	 * @param parentId
	 * @return
	 */
	public boolean deleteGalleryContent(long parentId)
	{
		boolean result = false;
		try {
			
			SQLiteDatabase db_connection = Database.getDB(); 
			
			// Removes the child rows pointing at this parent; the parent row is matched only if
			// its own parent_id equals parentId.
			if (db_connection.delete(CONTENT_TABLE, KEY_PARENT_ID + "=" + parentId, null) > 0) {
				result = true;
			}
			
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		return result;
	}
	
	/**
	 * Delete a content
	 * @param assetId
	 * @param categoryId
	 */
	public void delete(String assetId, long categoryId)
	{
		try { 
			SQLiteDatabase db_connection = Database.getDB(); 
			// Because the primary key is (category_id, asset_id), this removes at most one live
			// row, and the saved table is untouched.
			db_connection.delete(CONTENT_TABLE, KEY_ASSET_ID + "=? AND " + 
					KEY_CATEGORY_ID + "=" + categoryId, new String[] {String.valueOf(assetId)});

		} 
		catch (Exception e1) { e1.printStackTrace(); }
	}
	
	/**
	 * Delete all the content from the content table
	 */
	public void deleteAllContent()
	{
		try {
			
			SQLiteDatabase db_connection = Database.getDB();
			// Empties only the live table; saved stories remain.
			db_connection.delete(CONTENT_TABLE, null, null);
			
		} 
		catch (Exception e1) { e1.printStackTrace(); }
	}
	
	
	//delete all the saved content
	public void deleteAllSavedContent()
	{
		try {
			
			SQLiteDatabase db_connection = Database.getDB();
			// Empties only the saved table; live content remains.
			db_connection.delete(SAVED_CONTENT_TABLE, null, null);
			
		} 
		catch (Exception e1) { e1.printStackTrace(); }
	}
	
	
	/*
	 * Static Content Item class
	 */
	
	public static class ContentItem implements Serializable, Comparable<ContentItem> {
		
		private static final long serialVersionUID = 1L;
		/**
		 * The id fields start at -1, matching the -1 column defaults, so an item not filled from a
		 * row reads as unset.
		 */
		private long mContentId = -1;
		private long mSectionId = -1;
		private long mSubSectionId = -1;
		private boolean mIsPaid = false;
		private String mAssetId = null;
		private Timestamp mPubDate = null;
		private boolean mUseOffset = false;
		private String mAuthor = null;
		private String mType = null;
		private String mSubType = null;
		private String mTitle = null;
		private String mDescription = null;
		private String mContent = null;
		private String mCommentsUrl = null;
		private String mIconPath = null;
		private String mCaption = null;
		private String mUrl = null;
		private String mDfxpUrl = null;
		
		/**
		 * Set only by getAllContentList with full content; other read paths leave -1.
		 */
		private long mParentId = -1;
		private boolean mIsFavorite = false;
		private boolean mIsSticky = false;
		private int mPriority = 0;
		/**
		 * Filled only through setSortOrder. The list queries sort rows by sort_order but do not
		 * copy the value into items.
		 */
		private int mSortOrder = 0;
		/**
		 * These two values come either from the stored columns or from scanMediaList when
		 * setMediaList is called.
		 */
		private boolean hasVideo = false;
		private int mediaCount = 0;
		/**
		 * JSON array text; each entry is an object with optional "type", "thumbnail" and "media"
		 * strings, as read by scanMediaList.
		 */
		private String mMediaList = null;
		private String mShareUrl = null;
		
		
		/**
		 * Create a copy of the contentItem, but it will only include the values being displayed on the main view.
		 * The rest will be nulls.
		 * @param other
		 * @return
		 */
		public static ContentItem createMiniCopy(ContentItem other) 
		{
			// Author, body content, subsection id, parent id, favorite, sticky, priority and sort
			// order are not copied, so they keep their defaults. The Timestamp is shared, not
			// copied, so changing it through one item changes the other as well.
			ContentItem c = new ContentItem();
			c.mContentId = other.mContentId;
			c.mSectionId = other.mSectionId;
			c.mIsPaid = other.mIsPaid;
			c.mAssetId = other.mAssetId;
			c.mPubDate = other.mPubDate;
			c.mUseOffset = other.mUseOffset;
			c.mType = other.mType;
			c.mSubType = other.mSubType;
			c.mTitle = other.mTitle;
			c.mDescription = other.mDescription;
			c.mIconPath = other.mIconPath;
			c.mUrl = other.mUrl;
			c.mDfxpUrl = other.mDfxpUrl;
			c.mCaption = other.mCaption;
			c.mCommentsUrl = other.mCommentsUrl;
			c.mMediaList = other.mMediaList;
			c.mediaCount = other.mediaCount;
			c.hasVideo = other.hasVideo;
			c.mShareUrl = other.mShareUrl;
			return c;
		}
		
		/**
		 * Examines the media list for hasVideo and mediaCount values and also for the icon thumbnail
		 */
		private void scanMediaList()
		{
			// The try wraps only the parse and scan. A null list leaves the count, video flag and
			// icon path unchanged.
			if (mMediaList != null) try 
		    {
		    	// Malformed JSON throws here before anything is changed. A non-object entry throws
		    	// later in the loop, after mediaCount and possibly hasVideo and the icon path have
		    	// already been updated.
		    	JSONArray medias = new JSONArray(mMediaList);
	    		mediaCount = medias.length();
	    		
	    		if (mediaCount > 0) {
	    			
	    			for (int i=0; i<mediaCount; i++) {
				                    		
	    				JSONObject media = medias.getJSONObject(i);
	    				// optString returns "" for a missing key, so the comparisons below never
	    				// see null.
	    				String type = media.optString("type");
	    				
	    				// Audio entries also set hasVideo. The flag is only ever set here, never
	    				// cleared.
	    				if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
	    					
	    					hasVideo = true;
	    					
	    					// The icon is filled only while it is still empty, so the first entry
	    					// that supplies a value wins. With an empty icon,
	    					// [{"type":"video"},{"type":"image","media":"b.jpg"}] first sets ""
	    					// from the missing thumbnail, then "b.jpg", giving count 2 and
	    					// hasVideo true.
	    					if (StringUtils.isEmpty(mIconPath)) {
	    						mIconPath = media.optString("thumbnail");
	    					}
	    				}
	    				else if (StringUtils.isEmpty(mIconPath)) {
	    					mIconPath = media.optString("media");
	    				}
	    			}
	    		}
			    		
		    } 
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		
		public String getShareUrl() {
			return mShareUrl;
		}

		public void setShareUrl(String shareUrl) {
			this.mShareUrl = shareUrl;
		}
		
		public void setContentId(long contentId) {
			this.mContentId = contentId;
		}

		public void setSectionId(long sectionId) {
			this.mSectionId = sectionId;
		}

		public void setSubSectionId(long subSectionId) {
			this.mSubSectionId = subSectionId;
		}

		public void setIsPaid(boolean isPaid) {
			this.mIsPaid = isPaid;
		}

		public void setAssetId(String assetId) {
			this.mAssetId = assetId;
		}

		public void setPubDate(Timestamp pubDate) {
			this.mPubDate = pubDate;
		}

		public void setUseOffset(boolean useOffset) {
			this.mUseOffset = useOffset;
		}

		public void setAuthor(String author) {
			this.mAuthor = author;
		}

		public void setType(String type) {
			this.mType = type;
		}

		public void setSubType(String subType) {
			this.mSubType = subType;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}

		public void setDescription(String description) {
			this.mDescription = description;
		}

		public void setContent(String content) {
			this.mContent = content;
		}

		public void setCommentsUrl(String commentsUrl) {
			this.mCommentsUrl = commentsUrl;
		}

		public void setIconPath(String iconPath) {
			this.mIconPath = iconPath;
		}

		public void setCaption(String caption) {
			this.mCaption = caption;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		public void setDfxpUrl(String dfxpUrl) {
			this.mDfxpUrl = dfxpUrl;
		}

		public void setParentId(long parentId) {
			this.mParentId = parentId;
		}

		public void setIsFavorite(boolean isFavorite) {
			this.mIsFavorite = isFavorite;
		}

		public void setIsSticky(boolean isSticky) {
			this.mIsSticky = isSticky;
		}

		public void setPriority(int priority) {
			this.mPriority = priority;
		}

		public void setSortOrder(int sortOrder) {
			this.mSortOrder = sortOrder;
		}

		public void setMediaList(String mediaList) {
			// Calling this again overwrites mediaCount when the new list parses, but leaves
			// hasVideo true from an earlier list, and keeps an icon path that is already set.
			this.mMediaList = mediaList;
			
			scanMediaList();	//must call this one after the content is set
		}

		public long getContentId() {
			return mContentId;
		}

		public long getSectionID() {
			return mSectionId;
		}

		public long getSubSectionID() {
			return mSubSectionId;
		}

		public boolean isPaid() {
			return mIsPaid;
		}

		public String getAssetId() {
			return mAssetId;
		}

		public Timestamp getPubDate() {
			return mPubDate;
		}

		/**
		 * Returns a boxed Boolean, never null, because the field is a primitive.
		 */
		public Boolean getUseOffset() {
			return mUseOffset;
		}

		public String getAuthor() {
			return mAuthor;
		}

		public String getType() {
			return mType;
		}

		public String getSubType() {
			return mSubType;
		}

		public String getTitle() {
			// Never returns null; a missing title reads as an empty string.
			return mTitle == null ? "" : mTitle;
		}

		public String getDescription() {
			return mDescription;
		}

		public String getContent() {
			return mContent;
		}

		public String getCommentsUrl() {
			return mCommentsUrl;
		}

		public String getIconPath() {
			return mIconPath;
		}

		public String getCaption() {
			return mCaption;
		}

		/**
		 * Returns the url field set by setUrl; the getter name differs from the setter name.
		 */
		public String getUri() {
			return mUrl;
		}

		public String getDfxpUri() {
			return mDfxpUrl;
		}

		public long getParentId() {
			return mParentId;
		}

		public boolean isFavorite() {
			return mIsFavorite;
		}

		public boolean isSticky() {
			return mIsSticky;
		}

		public int getPriority() {
			return mPriority;
		}

		public int getSortOrder() {
			return mSortOrder;
		}

		public String getMediaList() {
			return mMediaList;
		}
		
		public boolean hasVideo() {
			return hasVideo;
		}
		
		public int getMediaCount() {
			return mediaCount;
		}
		
	    @Override
	    public boolean equals(Object obj) {
	    	// Equality uses only the asset id, so items from different sections with the same
	    	// asset id are equal. This item's asset id must be non-null, or a NullPointerException
	    	// is thrown.
	    	return obj != null && obj instanceof ContentItem && mAssetId.equals(((ContentItem) obj).mAssetId);
	    }
	    
	    @Override
	    public int hashCode() {
	       // Hashes the asset id only, consistent with equals; a null asset id is accepted here.
	       return new HashCodeBuilder(17, 31).append(mAssetId).toHashCode();
	    }

		@Override
		public int compareTo(ContentItem another) {
			
			// The arguments are swapped to sort descending. With sort times of 1000 and 2000, the
			// 2000 item sorts first, so the newest comes first.
			return Long.compare(another.getSortTime(), getSortTime());
		}

		// JSON times (mUseOffset) are in the paper's time zone, RSS times carry their own; both
		// are compared as instants.
		private long getSortTime() {
			// The time zone preference is read on every call, so each comparison during a sort
			// builds a preferences object. Without the offset, a null pub date throws a
			// NullPointerException.
			return (mUseOffset ? ArticleTimeStamp.convertToLocalTime(mPubDate,
					new ConfigPrefs.AppPrefs(MFApp.getMFAppContext()).getTimezone()) : mPubDate).getTime();
		}
	}

	
}
