/*
 * Defines the mission application table, where each row pairs a mission id with a user id and a
 * creation time. It also provides a static onCreate that runs the CREATE TABLE statement built
 * from these constants.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MissionApplicationTable {
	public static final String TABLE_NAME = "gbGroupBuyer_MissionApplication";
	
	// Database Columns
	public static final String COL_ID               =  "id";    // Primary key
	public static final String COL_CREATION_TIME	=  "creation_time";
	public static final String COL_MISSION_ID        =  "mission_id";
	public static final String COL_USER_ID           =  "user_id";

	// Database creation sql statement
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		"(" +
			COL_CREATION_TIME   + " DATETIME, " +
            COL_ID              + " INTEGER PRIMARY KEY, " +
            COL_MISSION_ID		+ " INTEGER, " +
            COL_USER_ID			+ " INTEGER" +
		")";
	
	/**
	 * This value matches the tag in MissionTable, so log lines from both classes appear under the
	 * same tag.
	 */
	private static final String DEBUG_TAG = "MissionTable";

	// Database Creation
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		// The statement has no IF NOT EXISTS, so running it on a database that already holds this
		// table throws SQLException.
		database.execSQL(SQL_CREATE_TABLE);
	}

	// Database Upgrade: only logged, the table is left unchanged
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
