/*
 * Defines a three-column table that pairs each row id with a notification id and a creation time,
 * and creates it through onCreate. Unlike the notification table, it has no update time column.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LocationNotificationRequestTable {
	private static final String DEBUG_TAG = "LocationNotificationTable";
	
	// Table Name
    public static final String TABLE_NAME = "gbGroupBuyer_LocationNotificationRequest";
 
    // Table columns
    // Creation time
    public static final String COL_CREATION_TIME = "creation_time";
    
    // ID
    public static final String COL_ID = "id";
    
    // Notification ID
    public static final String COL_NOTIFICATION_ID = "notification_id";
 
    // No update time
    
    // Database creation sql statement
    private static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME +
        "(" + COL_CREATION_TIME + " DATETIME, " +
        COL_ID + " INTEGER PRIMARY KEY, " +
        COL_NOTIFICATION_ID + " INTEGER" +
        ")";
 
    // Database creation
    public static void onCreate(SQLiteDatabase database) {
 		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
     	// id is INTEGER PRIMARY KEY, so it aliases the rowid and an insert with a duplicate id
     	// fails. The statement has no IF NOT EXISTS, so running it a second time throws.
     	database.execSQL(SQL_CREATE_TABLE);
 	}
 
 	// Database upgrade
 	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
 		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
     }
}
