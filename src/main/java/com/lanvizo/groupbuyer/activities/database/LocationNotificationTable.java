/*
 * Holds the schema for locally stored location notifications, whose columns match the fields of
 * LocationNotification, along with the onCreate and onUpgrade hooks a database helper calls with
 * an open SQLiteDatabase. The date and time columns are declared DATE, TIME and DATETIME, which
 * SQLite gives NUMERIC affinity. The strings that LocationNotification keeps therefore stay text
 * unless they look like numbers.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LocationNotificationTable {
private static final String DEBUG_TAG = "LocationNotificationTable";
	
	// Table Name
    public static final String TABLE_NAME = "gbGroupBuyer_LocationNotification";
 
    // Table columns
    // Creation time
    public static final String COL_CREATION_TIME = "creation_time";
    
    // Update time
    public static final String COL_UPDATE_TIME = "update_time";
    
    // ID
    public static final String COL_ID = "id";
    
    // Shop ID
    public static final String COL_SHOP_ID = "shop_id";
    
    // Start date
    public static final String COL_START_DATE = "start_date";
    
    // End date
    public static final String COL_END_DATE = "end_date";
    
    // Start time
    public static final String COL_START_TIME = "start_time";
    
    // End time
    public static final String COL_END_TIME = "end_time";
    
    // Message
    public static final String COL_MESSAGE = "message";
    
    // Deal ID
    public static final String COL_DEAL_ID = "deal_id";
    
    // URL
    public static final String COL_URL = "url";
    
    // Quota
    public static final String COL_QUOTA = "quota";
    
    // Gender
    public static final String COL_GENDER = "gender";
    
    // Age group
    public static final String COL_AGE_GROUP = "age_group";
    
    // Is active
    public static final String COL_ACTIVE = "active";
    
    // Image file name
    public static final String COL_IMAGE_FILE = "image_file";
    
    // Database creation sql statement
    private static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME +
        "(" + COL_CREATION_TIME + " DATETIME, " +
        COL_UPDATE_TIME + " DATETIME, " +
        COL_ID + " INTEGER PRIMARY KEY, " +
        COL_SHOP_ID + " INTEGER, " +
        COL_START_DATE + " DATE, " +
        COL_END_DATE + " DATE, " +
        COL_START_TIME + " TIME, " +
        COL_END_TIME + " TIME, " +
        COL_MESSAGE + " TEXT, " +
        COL_DEAL_ID + " INTEGER, " +
        COL_URL + " TEXT, " +
        COL_QUOTA + " INTEGER, " +
        COL_GENDER + " INTEGER, " +
        COL_AGE_GROUP + " INTEGER, " +
        COL_IMAGE_FILE + " TEXT, " +
        COL_ACTIVE + " TINYINY(1)" +
        ")";
 
    // Database creation
    public static void onCreate(SQLiteDatabase database) {
 		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
     	// id is INTEGER PRIMARY KEY, so it aliases the rowid and duplicates fail. The declared
     	// type of active contains INT, which gives it integer affinity and suits the 0 or 1 from
     	// LocationNotification.isActiveIntValue. message holds JSON text that getMessage(lang)
     	// reads per language. There is no IF NOT EXISTS, so this throws if the table exists.
     	database.execSQL(SQL_CREATE_TABLE);
 	}
 
 	// Database upgrade
 	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
 		// Only logs; the existing schema and rows stay as they are.
 		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
     }
}
