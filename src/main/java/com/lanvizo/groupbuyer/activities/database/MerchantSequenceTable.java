/*
 * Defines the SQLite schema for display-order rows: a primary-key id and an integer display_order.
 * onCreate runs the CREATE statement, and onUpgrade only logs the two version numbers.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantSequenceTable {
	private static final String DEBUG_TAG = "MerchantSequenceTable";
	public static final String TABLE_NAME = "gbGroupBuyer_MerchantSequence";
	
	public static final String COL_ID = "id";
	public static final String COL_DISPLAY_ORDER = "display_order";
	
	/**
	 * Only two columns; rows are keyed by id, which SQLite uses as the row id.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY, "
			+ COL_DISPLAY_ORDER + " INTEGER"
			+ ")";

	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG,  "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
