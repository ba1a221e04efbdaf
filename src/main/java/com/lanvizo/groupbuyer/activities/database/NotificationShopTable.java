/*
 * Defines the notification shop table, which stores a named location per row with a station id,
 * coordinates, a radius, an active flag and four trig columns. The CREATE TABLE string is built
 * from the public COL_ constants, so schema and queries share one set of names. The static
 * onCreate executes that statement on the SQLiteDatabase passed in.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NotificationShopTable {
	public static final String TABLE_NAME = "gbGroupBuyer_NotificationShop";
	
	// Database Columns
	public static final String COL_ID               = "id";    // Primary key
	public static final String COL_CREATION_TIME	= "creation_time";
	public static final String COL_UPDATE_TIME      =    "update_time";
	public static final String COL_STATION_ID       =      "station_id";
	/**
	 * VARCHAR(256) gives TEXT affinity in SQLite and the 256 is not enforced, so longer names and
	 * locations are stored whole.
	 */
	public static final String COL_NAME             =      "name";
	public static final String COL_LOCATION         =      "location";
	public static final String COL_LATITUDE 		= "latitude";
	public static final String COL_LONGITUDE 		= "longitude";
	/**
	 * FLOAT and DOUBLE both give REAL affinity, so radius is stored with the same 8-byte
	 * floating-point precision as the coordinates.
	 */
	public static final String COL_RADIUS           =        "radius";
	public static final String COL_ACTIVE           =    "active"; 
	/**
	 * The table only declares the four sine and cosine columns and does not compute them from
	 * latitude and longitude. Their values are whatever the inserting code supplies.
	 */
	public static final String COL_SIN_LAT_RAD      =   "sin_lat_rad";
	public static final String COL_COS_LAT_RAD      =   "cos_lat_rad";
	public static final String COL_SIN_LONG_RAD     =   "sin_long_rad";
	public static final String COL_COS_LONG_RAD     =  "cos_long_rad";
	

	// Database creation sql statement
	private static final String SQL_CREATE_TABLE =
		"CREATE TABLE " + TABLE_NAME + 
		"(" +
            COL_CREATION_TIME   + " DATETIME, " +
            COL_UPDATE_TIME     + " DATETIME, " +
            COL_ID             + " INTEGER PRIMARY KEY, " +
            COL_STATION_ID 	    + " INTEGER, " + 
            COL_NAME			+ " VARCHAR(256), " + 
            COL_LOCATION		+ " VARCHAR(256), " + 
            COL_LATITUDE		+ " DOUBLE, " +
            COL_LONGITUDE		+ " DOUBLE, " +
			COL_RADIUS			+ " FLOAT, " + 				
			COL_ACTIVE		    + " TINYINT(1), " + 
	        COL_SIN_LAT_RAD		+ " DOUBLE, " +
	        COL_COS_LAT_RAD		+ " DOUBLE, " +
	        COL_SIN_LONG_RAD	+ " DOUBLE, " +
	        COL_COS_LONG_RAD    + " DOUBLE" +
	        
		")";

	private static final String DEBUG_TAG = "NotificationShopTable";

	// Database Creation
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		// Because the statement has no IF NOT EXISTS, a second call on the same database fails
		// with SQLException.
		database.execSQL(SQL_CREATE_TABLE);
	}

	// Database Upgrade: only logged, the table is left unchanged
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
