/*
 * Stores the user's subscription product codes and expiry times from a JSON array in the
 * productCodes table and answers whether a given code is currently active. addProducts replaces
 * the stored rows, readProductList loads codes and expiries into this instance's list, and
 * isSubscribedProduct searches only that list. readProductList must therefore succeed on the same
 * instance before any check can return true. All database access goes through Database.getDB.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsTable {
	// product code info table
	public final String PRODUCT_CODES_TABLE = "productCodes";
	private final String KEY_PROD_ID = "prodId";
	private final String KEY_SUBSCR_USER_ID = "subscrUserId";
	private final String KEY_PROD_CODE = "prodCode";
	private final String KEY_EXPIRY = "expiryTime";
	/**
	 * Null until readProductList finds at least one row; each instance keeps its own copy.
	 */
	private Vector<Product> mProductList = null;
	private class Product
	{
		private String mProdCode;
		private String mExpiry;
	}
	public void createProductsTable(final SQLiteDatabase db) {
		String sqlTableCreate = "CREATE TABLE IF NOT EXISTS "
				+ PRODUCT_CODES_TABLE + " ("
				+ KEY_PROD_ID + " TEXT NOT NULL, "
				+ KEY_SUBSCR_USER_ID + " TEXT, "
				+ KEY_PROD_CODE + " TEXT NOT NULL, "
				+ KEY_EXPIRY + " TEXT NOT NULL"
				+ ")";
		db.execSQL(sqlTableCreate);
	}	
	public void deleteAll(){
		SQLiteDatabase mDatabase = null;
		try {
			mDatabase = Database.getDB();
			mDatabase.delete(PRODUCT_CODES_TABLE, null, null);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean addProducts(JSONArray prodList) {
		SQLiteDatabase mDatabase = null;
		try {
			mDatabase = Database.getDB();
			// Clearing first makes the array fully replace earlier products; rows are inserted
			// without a transaction, so those written before a failure stay while false is
			// returned.
			mDatabase.delete(PRODUCT_CODES_TABLE, null, null);
			JSONObject prods;
			ContentValues initialValues;
			int count = prodList.length();
            for (int i = 0; i < count; i++) {
                if (prodList.isNull(i)) continue;
                prods = prodList.getJSONObject(i);
				initialValues = new ContentValues();
				// optString yields an empty string for a missing key, which still satisfies the
				// NOT NULL columns.
				initialValues.put(KEY_PROD_ID, prods.optString("id"));
				initialValues.put(KEY_SUBSCR_USER_ID, prods.optString("subs_user_id"));
				initialValues.put(KEY_PROD_CODE, prods.optString("product_code"));
				initialValues.put(KEY_EXPIRY, prods.optString("expire_date"));
				mDatabase.insert(PRODUCT_CODES_TABLE, null, initialValues);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean readProductList()
	{
		Cursor cur = null;
		Product Prod = null;
		try {
			cur = Database.getDB().query(true, PRODUCT_CODES_TABLE, null, null,
					null, null, null, null, null);
			// An empty table returns false and leaves any list loaded earlier unchanged.
			if (cur == null || !cur.moveToFirst()) 
				return false;
			mProductList = new Vector<Product>();
			do
			{
				Prod = new Product();
				// Indexes 2 and 3 follow the column order in createProductsTable, which puts
				// prodCode and expiryTime there.
				Prod.mProdCode = cur.getString(2);
				Prod.mExpiry = cur.getString(3);
				mProductList.add(Prod);
			}while(cur.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
			return false; 
		} finally {
			if (cur!=null && !cur.isClosed()) cur.close();
		}
		return true;
	}
	public boolean isSubscribedProduct(String product_code)
	{
		if(product_code == null)
			return false;
		if(mProductList == null)
			return false;
		for(int i=0;i<mProductList.size();i++)
		{
			// Only the first row with a matching code decides; later duplicates are never checked.
			if(product_code.equals(mProductList.get(i).mProdCode))
				return isSubscriptionActive(mProductList.get(i).mExpiry);
		}
		return false;
	}
	private boolean isSubscriptionActive(String expTime)
	{
		 boolean IsActive = false;
		 if(expTime != null)
		 {   
			 Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			 Date currDate = cal.getTime();
			 String s = expTime.replace('T',' ');
			 s = s.replace('t',' ');
			 Date expiryDate = null;
			 try 
			 { 
					 expiryDate = new Date(); 
					 // Expiry is read as whole seconds since the epoch, so "100" gives 100000 ms;
					 // any text that is not a plain integer, including one whose 'T' was just
					 // turned into a space, throws and leaves the result false.
					 long time = Long.parseLong(s) * 1000;
					 expiryDate.setTime(time);
					 // Active only while the current instant is strictly earlier than the expiry
					 // instant.
					 IsActive = currDate.before(expiryDate);
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
			 }
		 } 
		 return IsActive;
	}
}
