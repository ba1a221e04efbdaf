/*
 * Declares the SQLite table for e-coupons, exposing the table and column names as constants and
 * creating the table in onCreate. onUpgrade only logs the version change.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ECouponTable {
	/*
		DATATYPE TERMINOLOGY
		TEXT: string
		INT: int
		REAL: double, float
		DATETIME: datetime, date, string
	*/	
	private static final String DEBUG_TAG = "ECouponTable";
	
	public static final String TABLE_NAME = "gbGroupBuyer_ECoupon";
	
	/*** Field names ***/
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_MERCHANT_ID = "merchant_id";
	public static final String COL_START_DATE = "start_date";
	public static final String COL_END_DATE = "end_date";
	public static final String COL_TITLE = "title";
	public static final String COL_DESC = "desc";
	public static final String COL_TNC = "tnc";
	public static final String COL_IMAGE = "image";
	public static final String COL_ACTIVE = "active";
	
	/**
	 * SQLite accepts these type names through type affinity. TINYINT(1) contains INT, so it gets
	 * integer affinity, and the active flag is kept as 0 or 1. DATE columns get numeric affinity,
	 * so date text that is not a number stays text. id is the INTEGER PRIMARY KEY and therefore
	 * the row id.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "(" +
					COL_CREATION_TIME + " DATETIME, " +
					COL_UPDATE_TIME + " DATETIME, " +
					COL_ID + " INTEGER PRIMARY KEY, " +
					COL_MERCHANT_ID + " INTEGER, " +
					COL_START_DATE + "  DATE, " +
					COL_END_DATE + " DATE, " +
					COL_TITLE + " TEXT, " +
					COL_DESC + " TEXT, " +
					COL_TNC + " TEXT, " +
					COL_IMAGE + " TEXT, " +
					COL_ACTIVE + " TINYINT(1)" + 
			")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
