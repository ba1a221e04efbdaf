/*
 * Defines the SQLite table name, column names and CREATE statement for gift redemption rows, each
 * linking a gift id to a user id with a creation time. onCreate runs the statement. onUpgrade only
 * logs, so a column added here reaches only newly created databases.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantGiftRedeemTable {
	private static final String DEBUG_TAG = "MerchantGiftRedeemTable";
	public static final String TABLE_NAME = "gbGroupBuyer_GiftRedeem";
	
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_ID = "id";
    public static final String COL_GIFT_ID = "gift_id";
    public static final String COL_USER_ID = "user_id";
	
	/**
	 * In SQLite, an INTEGER PRIMARY KEY column is the row id itself.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "("
			+ COL_CREATION_TIME + " DATETIME, "
			+ COL_ID + " INTEGER PRIMARY KEY, "
			+ COL_GIFT_ID + " INTEGER, "
            + COL_USER_ID + " INTEGER"
			+ ")";

	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG,  "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
