/*
 * Describes the local gift table, whose columns match the fields of Gift, and creates it through
 * onCreate when a database helper passes in an open SQLiteDatabase. Topic, address and terms are
 * stored as plain TEXT because they hold JSON strings that Gift reads one language at a time.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GiftTable {
	private static final String DEBUG_TAG = "GiftTable";
	
	// Table name
	public static final String TABLE_NAME = "gbGroupBuyer_Gift";
	
	// Table columns
	// Update time 
	public static final String COL_UPDATE_TIME = "update_time";
	
	// ID
	public static final String COL_ID = "id";
	
	// Logo
	public static final String COL_LOGO = "logo";
	
	// Category Code
	public static final String COL_CATEGORY_CODE = "category_code";
	
	// Topic
	public static final String COL_TOPIC = "topic";
	
	// Start date
	public static final String COL_START_DATE = "start_date";
	
	// End date
	public static final String COL_END_DATE = "end_date";
	
	// Effective date
	public static final String COL_EFFECTIVE_DATE = "effective_date";
	
	// Price
	public static final String COL_PRICE = "price";
	
	// Exchange point
	public static final String COL_EXCHANGE_POINT = "exchange_point";
	
	// Total quantity
	public static final String COL_TOTAL_QTY = "total_qty";
	
	// Total purchased quantity
	public static final String COL_TOTAL_PURCHASED = "total_purchased";
	
	// Is hot sale
	public static final String COL_IS_HOT_SALE = "is_hot_sale";
	
	// Address
	public static final String COL_ADDRESS = "address";
	
	// Terms of the product
	public static final String COL_TERMS = "terms";
	
	// Time post to server
	public static final String COL_POSTDATE = "postdate";

	/**
	 * id is INTEGER PRIMARY KEY, so it is the SQLite rowid: a row inserted without an id gets the
	 * next number, and an insert with an existing id fails. is_hot_sale holds one character of
	 * text, which Gift.setHotSale(String) reads back as true only for "Y" in either case.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME +
			"(" + 
			COL_UPDATE_TIME + " DATETIME, " +
			COL_ID + " INTEGER PRIMARY KEY, " +
			COL_LOGO + " TEXT, " +
			COL_CATEGORY_CODE + " TEXT, " +
			COL_TOPIC + " TEXT, " +
			COL_START_DATE + " DATETIME, " +
			COL_END_DATE + " DATETIME, " +
			COL_EFFECTIVE_DATE + " DATETIME, " +
			COL_PRICE + " DOUBLE, " +
			COL_EXCHANGE_POINT + " INTEGER, " +
			COL_TOTAL_QTY + " INTEGER, " +
			COL_TOTAL_PURCHASED + " INTEGER, " +
			COL_IS_HOT_SALE + " VARCHAR(1), " +
			COL_ADDRESS + " TEXT, " +
			COL_TERMS + " TEXT, " +
			COL_POSTDATE + " DATETIME" +
			")";
	
	// Database creation
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
    	// The statement has no IF NOT EXISTS, so this throws if the table already exists.
    	database.execSQL(SQL_CREATE_TABLE);
	}

	// Database upgrade
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	// Only logs; the table keeps its old schema and its rows.
    	Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
    }
}
