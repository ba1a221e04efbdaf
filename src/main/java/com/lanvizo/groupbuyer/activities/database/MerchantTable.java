/*
 * Defines the SQLite schema for merchant rows: descriptive text, address, coordinates, contact
 * fields, three image columns, district, category, active flag, and the same four precomputed sine
 * and cosine columns as the store table. onCreate runs the CREATE statement. onUpgrade only logs,
 * so a column added to SQL_CREATE_TABLE exists only in databases created after the change.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantTable {
	private static final String DEBUG_TAG = "MerchantTable";
	public static final String TABLE_NAME = "gbGroupBuyer_Merchant";
		
	public static final String COL_CREATION_TIME = "creation_time";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_NAME = "name";
	public static final String COL_DESC = "desc";
	public static final String COL_ADDR = "addr";
	public static final String COL_LATITUDE = "latitude";
	public static final String COL_LONGITUDE = "longitude";
	public static final String COL_PHONE = "phone";
	public static final String COL_EMAIL = "email";
	public static final String COL_ICON_IMG = "icon_img";
	public static final String COL_COVER_IMG = "cover_img";
	public static final String COL_DESC_IMG = "desc_img";
	public static final String COL_DISTRICT = "district";
	public static final String COL_CATEGORY = "category";
	public static final String COL_ACTIVE = "active";
	
	// Sine and cosine of latitude and longitude in radians
	public static final String COL_SIN_LAT_RAD = "sin_lat_rad";
	public static final String COL_COS_LAT_RAD = "cos_lat_rad";
	public static final String COL_SIN_LONG_RAD = "sin_long_rad";
	public static final String COL_COS_LONG_RAD = "cos_long_rad";			
		
	/**
	 * The column order here fixes the positional indexes a cursor sees for a SELECT *, so
	 * inserting a column in the middle shifts the index of every column after it.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "("
			+ COL_CREATION_TIME + " DATETIME, "
			+ COL_UPDATE_TIME + " DATETIME, "
			+ COL_ID + " INTEGER PRIMARY KEY, "
			+ COL_NAME + " TEXT, "
			+ COL_DESC + " TEXT, "
			+ COL_ADDR + " TEXT, "
			+ COL_LATITUDE + " DOUBLE, "
			+ COL_LONGITUDE + " DOUBLE, "
			+ COL_PHONE + " VARCHAR(64), "
			+ COL_EMAIL + " VARCHAR(64), "
			+ COL_ICON_IMG + " TEXT, "
			+ COL_COVER_IMG + " TEXT, "
			+ COL_DESC_IMG + " TEXT, "
			+ COL_DISTRICT + " TEXT, "
			+ COL_CATEGORY + " TEXT, "
			+ COL_ACTIVE + " TINYINT(1), "
			
			+ COL_SIN_LAT_RAD + " DOUBLE, "
			+ COL_COS_LAT_RAD + " DOUBLE, "
			+ COL_SIN_LONG_RAD + " DOUBLE, "
			+ COL_COS_LONG_RAD + " DOUBLE"
			+ ")";

	/**
	 * No IF NOT EXISTS, so run this once per new database; a second call throws.
	 */
	public static void onCreate(SQLiteDatabase database) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		database.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * Changes nothing in the database, whatever oldVersion and newVersion are.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG,  "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
