/*
 * Declares the SQLite table for deal sub-categories, with its names exposed as constants. onCreate
 * executes the CREATE TABLE statement, and onUpgrade only writes a log line.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealSubCategoryTable {
	/*
		DATATYPE TERMINOLOGY
		TEXT: string
		INT: int
		REAL: double, float
		DATETIME: datetime, date, string
	*/	
	private static final String DEBUG_TAG = "DealSubCategoryTable";
	
	public static final String TABLE_NAME = "gbGroupBuyer_DealSubCategory";
	
	/**** Field names ****/
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	/**
	 * These column names differ from the field names in DealSubCategory: the parent category code
	 * is stored as cat_code, and the sub-category's own code as code.
	 */
	public static final String COL_CATEGORY_CODE = "cat_code";
	public static final String COL_SUB_CATEGORY_CODE = "code";
	public static final String COL_NAME = "name";
	public static final String COL_DISPLAY_ORDER = "display_order";
	
	/**
	 * id is the INTEGER PRIMARY KEY and therefore the SQLite row id. The codes carry no uniqueness
	 * rule here.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "(" +
					COL_UPDATE_TIME + " DATETIME, " +
					COL_ID + " INTEGER PRIMARY KEY, " +
					COL_CATEGORY_CODE + " TEXT, " +
					COL_SUB_CATEGORY_CODE + " TEXT, " +
					COL_NAME + " TEXT, " +
					COL_DISPLAY_ORDER + " INTEGER" +
			")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
