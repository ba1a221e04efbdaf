/*
 * Defines the SQLite table for deal descriptions: its name, its column names and a CREATE TABLE
 * statement assembled from them. A database helper is expected to pass its SQLiteDatabase to the
 * static onCreate and onUpgrade hooks. onUpgrade only logs the version change, so a table that
 * already exists keeps its columns across version bumps.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealDescriptionTable {
	
	// Database table
	public static final String TABLE_NAME = "gbGroupBuyer_DealDescription";

	// Table Columns names
	public static final String COL_UPDATE_TIME = "update_time";
	/**
	 * Declared INTEGER PRIMARY KEY, so in SQLite this column aliases the rowid and each id can
	 * appear at most once.
	 */
	public static final String COL_ID = "id";
	public static final String COL_DEAL_TOPIC = "deal_topic";
	public static final String COL_DEAL_SHORT_TOPIC = "deal_short_topic";
	public static final String COL_DEAL_SELLING_POINT = "deal_selling_point";
	public static final String COL_DEAL_DESCRIPTION = "deal_description";
	public static final String COL_DEAL_RULE = "deal_rule";
	public static final String COL_DEAL_ABOUT = "deal_about";

	// Database creation SQL statement
	private static final String SQL_CREATE_TABLE = 
		"CREATE TABLE " + TABLE_NAME + "(" 
			+ COL_UPDATE_TIME + " DATETIME, " 
			+ COL_ID + " INTEGER PRIMARY KEY, " 
			+ COL_DEAL_TOPIC + " TEXT, " 
			+ COL_DEAL_SHORT_TOPIC + " TEXT, " 
			+ COL_DEAL_SELLING_POINT + " TEXT, " 
			+ COL_DEAL_DESCRIPTION + " TEXT, " 
			+ COL_DEAL_RULE + " TEXT, " 
			+ COL_DEAL_ABOUT + " TEXT)";
	
	// For Debugging
	private static final String DEBUG_TAG = "DealDescriptionTable";

	/**
	 * The statement has no IF NOT EXISTS clause, so running it when the table already exists makes
	 * execSQL throw an SQLException.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
		
		// Not use onUpgrade here
	}

}
