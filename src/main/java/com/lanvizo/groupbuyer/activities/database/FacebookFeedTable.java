/*
 * Defines the table name, column names and CREATE TABLE statement for locally stored feed posts,
 * and offers onCreate and onUpgrade for a database helper to call with an open SQLiteDatabase.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class FacebookFeedTable {
	private static final String DEBUG_TAG = "FacebookFeedTable";
	
	// Table Name
    public static final String TABLE_NAME = "gbGroupBuyer_FacebookFeed";
 
    // Table columns
    public static final String COL_ID = "id";
    public static final String COL_TYPE = "type";			// Type
    public static final String COL_LINK = "link";			// Link
    public static final String COL_MESSAGE = "message";		// Message
    public static final String COL_PICTURE = "picture";		// Picture
    public static final String COL_CREATED_TIME = "created_time";	// Created time
    public static final String COL_UPDATED_TIME = "updated_time";	// Updated time
    public static final String COL_LIKE_COUNT = "like_count";		// Like count
    public static final String COL_COMMENT_COUNT = "comment_count";	// Comment count
    /**
     * VARCHAR(1) gives the column TEXT affinity in SQLite, and the length is not enforced, so the
     * flag is kept as a short string.
     */
    public static final String COL_LIKED = "liked";	// Liked
 
    // Database creation sql statement
    private static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME +
        "(" + COL_ID + " VARCHAR(128) PRIMARY KEY, " +
        COL_TYPE + " TEXT, " +
        COL_LINK + " TEXT, " +
        COL_MESSAGE + " TEXT, " +
        COL_PICTURE + " TEXT, " +
        COL_CREATED_TIME + " DATETIME, " +
        COL_UPDATED_TIME + " DATETIME, " +
        COL_LIKE_COUNT + " INTEGER, " +
        COL_COMMENT_COUNT + " INTEGER, " +
        COL_LIKED + " VARCHAR(1))"; 
    
 // Database upgrade
 	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
 		// Only logs the two versions; the existing table and its rows are left as they are.
 		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
     }
    
    // Database creation
    public static void onCreate(SQLiteDatabase database) {
 		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
     	// The statement has no IF NOT EXISTS, so execSQL throws an SQLException when the table is
     	// already there; call this only on a database that lacks it.
     	database.execSQL(SQL_CREATE_TABLE);
 	}

}
