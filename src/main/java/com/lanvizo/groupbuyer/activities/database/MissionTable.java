/*
 * Defines the mission table's schema. The public COL_ constants and the CREATE TABLE string are
 * built from the same names, so renaming a constant changes both the schema and every query that
 * uses it. The static onCreate runs that statement on the SQLiteDatabase it is given.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MissionTable {
	public static final String TABLE_NAME = "gbGroupBuyer_Mission";
	
	// Database Columns
	public static final String COL_ID               = "id";    // Primary key
	public static final String COL_CREATION_TIME	= "creation_time";
	public static final String COL_UPDATE_TIME      =    "update_time";
	/**
	 * SQLite has no DATE type, so start_date and end_date get NUMERIC affinity. Text dates are
	 * kept as written unless they look like numbers.
	 */
	public static final String COL_START_DATE         =        "start_date";
	public static final String COL_END_DATE           =      "end_date";
	public static final String COL_TITLE             =      "title";
	public static final String COL_DESC             =      "desc";
	public static final String COL_TNC               =      "tnc";
	/**
	 * TINYINT(1) gives INTEGER affinity in SQLite. The (1) sets no width limit, so type and active
	 * accept any integer, not just 0 or 1.
	 */
	public static final String COL_TYPE             =       "type";
	public static final String COL_WINNER_COUNT     =          "winner_count";
	public static final String COL_PARAMS           =       "params";
	public static final String COL_IMAGE            =       "image";
	public static final String COL_ACTIVE           =     "active";

	// Database creation sql statement
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		"(" +
			COL_CREATION_TIME   + " DATETIME, " +
			COL_UPDATE_TIME     + " DATETIME, " +
            COL_ID              + " INTEGER PRIMARY KEY, " +
            COL_START_DATE		+ " DATE, " + 
            COL_END_DATE		+ " DATE, " + 
			COL_TITLE			+ " TEXT, " + 
			COL_DESC			+ " TEXT, " + 
			COL_TNC				+ " TEXT, " + 
			COL_TYPE		    + " TINYINT(1), " + 
	        COL_PARAMS			+ " TEXT, " + 
	        COL_WINNER_COUNT	+ " INTEGER, " + 
	        COL_IMAGE			+ " TEXT, " + 
	        COL_ACTIVE			+ " TINYINT(1)" + 
		")";
	
	private static final String DEBUG_TAG = "MissionTable";

	// Database Creation
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		// The id column is INTEGER PRIMARY KEY, so it aliases the rowid and gets a value assigned
		// when an insert leaves it out. Calling this twice on one database throws SQLException.
		database.execSQL(SQL_CREATE_TABLE);
	}

	// Database Upgrade: only logged, the table is left unchanged
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
