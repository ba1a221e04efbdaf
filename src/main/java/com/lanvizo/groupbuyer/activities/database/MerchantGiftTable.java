/*
 * Defines the SQLite schema for merchant gifts, with one column for each MerchantGift field. The
 * name and tnc columns store the JSON strings that MerchantGift resolves per language. onCreate
 * executes the CREATE statement. onUpgrade only logs, so changes to the schema here reach only
 * newly created databases.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantGiftTable {
	private static final String DEBUG_TAG = "MerchantGiftTable";
	public static final String TABLE_NAME = "gbGroupBuyer_MerchantGift";
	
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_CAMPAIGN_ID = "campaign_id";
	public static final String COL_NAME = "name";
	public static final String COL_ICON_IMG = "icon_img";
	public static final String COL_QUANTITY = "quantity";
	public static final String COL_STAMP_REQUIRED = "stamp_required";
	public static final String COL_TNC = "tnc";
	public static final String COL_ACTIVE = "active";
	
	/**
	 * SQLite accepts TINYINT(1) as a type name and gives it integer affinity, which fits the 1 or
	 * 0 from isActiveIntValue.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "("
			+ COL_CREATION_TIME + " DATETIME, "
			+ COL_UPDATE_TIME + " DATETIME, "
			+ COL_ID + " INTEGER PRIMARY KEY, "
			+ COL_CAMPAIGN_ID + " INTEGER, "
			+ COL_NAME + "  TEXT, " // JSON string
			+ COL_ICON_IMG + " TEXT, "
			+ COL_QUANTITY + " INTEGER, "
			+ COL_STAMP_REQUIRED + " INTEGER, "
			+ COL_TNC + " TEXT, " // JSON string
			+ COL_ACTIVE + " TINYINT(1)"
			+ ")";

	/**
	 * The statement has no IF NOT EXISTS, so running it on a database that already has the table
	 * makes execSQL throw; call it once, when the database is created.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG,  "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
