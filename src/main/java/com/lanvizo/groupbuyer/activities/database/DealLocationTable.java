/*
 * Creates the SQLite table of deal locations, with columns for update time, location text and
 * display order; onUpgrade only logs.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealLocationTable {
	private static final String DEBUG_TAG = "DealLocationTable";
    public static final String TABLE_NAME = "gbGroupBuyer_DealLocation";
    
    public final static String COL_UPDATE_TIME = "update_time";
    public final static String COL_LOCATION = "location";
    public final static String COL_DISPLAY_ORDER = "display_order";
    
    /**
     * No primary key or unique constraint, so duplicate location rows can be inserted; ordering
     * has to come from display_order in queries.
     */
    private final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
    		+ "(" + COL_UPDATE_TIME + " DATETIME, "
            + COL_LOCATION + " TEXT, "
            + COL_DISPLAY_ORDER + " INTEGER)"
    		;
    
    public static void onCreate(SQLiteDatabase db) {
        Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_TABLE);
    }
    
    /**
     * Makes no schema change on upgrade; a column added to the create statement needs its own
     * ALTER here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
    }
}
