/*
 * Defines the SQLite schema for merchant store rows: owner user id, name, address, district,
 * coordinates, phone and active flag, plus four precomputed trigonometric columns. onCreate runs
 * the CREATE statement. onUpgrade only logs, so columns added here appear only in newly created
 * databases.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantStoreTable {
	private static final String DEBUG_TAG = "MerchantStoreTable";
	public static final String TABLE_NAME = "gbGroupBuyer_MerchantStore";
	
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_NAME = "name";
	public static final String COL_ADDR = "addr";
	public static final String COL_DISTRICT = "district";
	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_PHONE = "phone";
	public static final String COL_ACTIVE = "active";
	
	// Sine and cosine of latitude and longitude in radians
	public static final String COL_SIN_LAT_RAD = "sin_lat_rad";
	public static final String COL_COS_LAT_RAD = "cos_lat_rad";
	public static final String COL_SIN_LONG_RAD = "sin_long_rad";
	public static final String COL_COS_LONG_RAD = "cos_long_rad";			
		
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "("
			+ COL_CREATION_TIME + " DATETIME, "
			+ COL_UPDATE_TIME + " DATETIME, "
			+ COL_ID + " INTEGER PRIMARY KEY, "
			+ COL_USER_ID + " INTEGER, "
			+ COL_NAME + " TEXT, "
			+ COL_ADDR + " TEXT, "
			+ COL_DISTRICT + " TEXT, "
			+ COL_LATITUDE + " DOUBLE, "
			+ COL_LONGITUDE + " DOUBLE, "
			+ COL_PHONE + " VARCHAR(64), "
			+ COL_ACTIVE + " TINYINT(1), "
			
			+ COL_SIN_LAT_RAD + " DOUBLE, "
			+ COL_COS_LAT_RAD + " DOUBLE, "
			+ COL_SIN_LONG_RAD + " DOUBLE, "
			+ COL_COS_LONG_RAD + " DOUBLE"
			+ ")";

	/**
	 * There is no IF NOT EXISTS, so calling this when the table already exists makes execSQL
	 * throw.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG,  "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
