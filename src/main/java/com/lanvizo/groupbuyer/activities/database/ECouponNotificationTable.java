/*
 * Declares the SQLite table for e-coupon notifications: three columns keyed by id, with their
 * names exposed as constants. onCreate runs the CREATE TABLE statement, and onUpgrade only logs.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ECouponNotificationTable {
	/*
		DATATYPE TERMINOLOGY
		TEXT: string
		INT: int
		REAL: double, float
		DATETIME: datetime, date, string
	*/	
	private static final String DEBUG_TAG = "ECouponNotificationTable";
	
	public static final String TABLE_NAME = "gbGroupBuyer_ECouponNotification";
	
	/*** Field names ***/
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_ID = "id";
	public static final String COL_MERCHANT_ID = "merchant_id";
	
	/**
	 * Because id is INTEGER PRIMARY KEY, a second notification with an existing id is rejected.
	 * merchant_id can repeat freely.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "(" +
					COL_CREATION_TIME + " DATETIME, " +
					COL_ID + " INTEGER PRIMARY KEY, " +
					COL_MERCHANT_ID + " INTEGER" +
			")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);	
	}	
}
