/*
 * Creates the SQLite table that stores a deal's exchange addresses, one row per deal and address
 * pair. Each row holds address text, phone, map string and four DOUBLE columns named for sine and
 * cosine of latitude and longitude in radians. onCreate runs the schema and onUpgrade makes no
 * schema changes.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealExchangeAddressTable {
	private static final String DEBUG_TAG = "DealExchangeAddressTable";
    public static final String TABLE_NAME = "gbGroupBuyer_DealExchangeAddress";
    
    public final static String COL_UPDATE_TIME = "update_time";
    public final static String COL_DEAL_ID = "deal_id";
    public final static String COL_ADDRESS_ID = "address_id";
    public final static String COL_DEAL_ADDRESS = "deal_address";
    public final static String COL_DEAL_SHORT_ADDRESS = "deal_short_address";
    public final static String COL_PHONE = "phone";
    public final static String COL_GOOGLE_MAP = "google_map";
    public final static String COL_SIN_LAT_RAD = "sin_lat_rad";
    public final static String COL_COS_LAT_RAD = "cos_lat_rad";
    public final static String COL_SIN_LONG_RAD = "sin_long_rad";
    public final static String COL_COS_LONG_RAD = "cos_long_rad";
    
    /**
     * The composite key (deal_id, address_id) lets one deal have many addresses; inserting a pair
     * that already exists breaks the key constraint.
     */
    private final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
    		+ "(" + COL_UPDATE_TIME + " DATETIME, "
            + COL_DEAL_ID + " INTEGER, "
            + COL_ADDRESS_ID + " INTEGER, "
            + COL_DEAL_ADDRESS + " TEXT, "
            + COL_DEAL_SHORT_ADDRESS + " TEXT, "
            + COL_PHONE + " TEXT, "
            + COL_GOOGLE_MAP + " TEXT, "
            + COL_SIN_LAT_RAD + " DOUBLE, "
            + COL_COS_LAT_RAD + " DOUBLE, "
            + COL_SIN_LONG_RAD + " DOUBLE, "
            + COL_COS_LONG_RAD + " DOUBLE, "
            + "PRIMARY KEY(" + COL_DEAL_ID + ", " + COL_ADDRESS_ID + "))"
    		;
    
    public static void onCreate(SQLiteDatabase db) {
        Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_TABLE);
    }
    
    /**
     * Only logs; any future column change for this table must be added here, since upgrades do not
     * touch it.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
    }
}
