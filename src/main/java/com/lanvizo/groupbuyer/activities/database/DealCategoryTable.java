/*
 * Defines the deal category table, which only DatabaseHelper.onCreate creates, as part of the
 * first schema version.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealCategoryTable {

	private static final String DEBUG_TAG = "DealCategoryTable";
	public static final String TABLE_NAME = "gbGroupBuyer_DealCategory";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_CODE = "code";
	public static final String COL_NAME = "name";
	public static final String COL_SHOW_SUB_CATEGORY = "show_sub_category";
	public static final String COL_SHOW_LOCATION = "show_location";
	public static final String COL_DISPLAY_ORDER = "display_order";
	
	/**
	 * SQLite does not enforce VARCHAR lengths, so an id longer than 16 characters is still stored.
	 * Ids are text, and a second row with the same id violates the primary key. The flag columns
	 * hold the Y/N text read by DealCategory's String setters.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE " 
			+ TABLE_NAME
			+ "(" + COL_UPDATE_TIME + " DATETIME"
			+ ", " + COL_ID + " VARCHAR(16) PRIMARY KEY"
			+ ", " + COL_CODE + " TEXT"
			+ ", " + COL_NAME + " TEXT"
			+ ", " + COL_SHOW_SUB_CATEGORY + " VARCHAR(1)"
			+ ", " + COL_SHOW_LOCATION + " VARCHAR(1)"
			+ ", " + COL_DISPLAY_ORDER + " INTEGER"
			+ ")";

	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, ("onCreate: " + SQL_CREATE_TABLE)); 
		db.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, ("onUpgrade: v" + oldVersion + " to v" + newVersion)); 
	}
	
}
