/*
 * Defines the stamp redeem table, where each row holds a campaign id, a user id, a status flag,
 * and creation and update times. The static onCreate creates the table from the same COL_
 * constants that queries use.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StampRedeemTable {
	public static final String TABLE_NAME = "gbGroupBuyer_StampRedeem";
	
	// Database Columns
	public static final String COL_ID               = "id";    // Primary key
	public static final String COL_CREATION_TIME	= "creation_time";
	public static final String COL_UPDATE_TIME		= "update_time";
	public static final String COL_CAMPAIGN_ID		= "campaign_id";
	public static final String COL_USER_ID			= "user_id";
	/**
	 * status is TINYINT(1), which SQLite stores with INTEGER affinity and no width limit, so
	 * values other than 0 and 1 are not rejected.
	 */
	public static final String COL_STATUS			= "status";
	
// Database creation sql statement
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		"(" +
			COL_CREATION_TIME   + " DATETIME, " +
			COL_UPDATE_TIME     + " DATETIME, " +
            COL_ID              + " INTEGER PRIMARY KEY, " +
            COL_CAMPAIGN_ID		+ " INTEGER, " +
            COL_USER_ID			+ " INTEGER, " +
            COL_STATUS		    + " TINYINT(1)" + 
		")";
	
	private static final String DEBUG_TAG = "StampRedeemTable";
	
	// Database Creation
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		// Running this against a database that already contains the table throws SQLException.
		database.execSQL(SQL_CREATE_TABLE);
	}

	// Database Upgrade: only logged, the table is left unchanged
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
