/*
 * Defines the campaign table's name, column names and CREATE TABLE statement. DatabaseHelper calls
 * onCreate on a fresh install and again in its version 4 upgrade step.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CampaignTable {

	private static final String DEBUG_TAG = "MerchantTable";
	public static final String TABLE_NAME = "gbGroupBuyer_Campaign";
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_MERCHANT_ID = "merchant_id";
	public static final String COL_START_DATE = "start_date";
	public static final String COL_END_DATE = "end_date";
	public static final String COL_TITLE = "title";
	public static final String COL_TNC = "tnc";
	public static final String COL_ACTIVE = "active";
	
	/**
	 * Because id is declared exactly INTEGER PRIMARY KEY, SQLite makes it an alias of the rowid,
	 * so an insert without id gets one assigned. TINYINT(1) gets integer affinity and holds the 0
	 * or 1 from Campaign.isActiveIntValue.
	 */
	private static final String SQL_CREATE_TABLE = 
			"CREATE TABLE "
			+ TABLE_NAME
			+ "(" + COL_CREATION_TIME + " DATETIME"
			+ ", " + COL_UPDATE_TIME + " DATETIME"
			+ ", " + COL_ID + " INTEGER PRIMARY KEY"
			+ ", " + COL_MERCHANT_ID + " INTEGER"
			+ ", " + COL_START_DATE + "  DATE"
			+ ", " + COL_END_DATE + " DATE"
			+ ", " + COL_TITLE + " TEXT"
			+ ", " + COL_TNC + " TEXT"
			+ ", " + COL_ACTIVE + " TINYINT(1)"
			+ ")";

	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, ("onCreate: " + SQL_CREATE_TABLE)); 
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * Only logs the two versions; it changes no columns.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, ("onUpgrade: v" + oldVersion + " to v" + newVersion)); 
	}
}
