/*
 * Defines the SQLite table for beacons by exposing its column names as constants. onCreate runs
 * the CREATE TABLE statement, and onUpgrade only logs the old and new version numbers.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantBeaconTable {

    private static final String DEBUG_TAG = "MerchantBeaconTable";

    /**
     * The column constants line up one-to-one with the fields of MerchantBeacon, so a rename on
     * either side needs the same change on the other.
     */
    public static final String TABLE_NAME = "gbGroupBuyer_Beacon";
    public static final String COL_CREATION_TIME = "creation_time";
    public static final String COL_UPDATE_TIME = "update_time";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_UUID = "uuid";
    public static final String COL_MAJOR = "major";
    public static final String COL_MINOR = "minor";
    public static final String COL_TYPE = "type";
    public static final String COL_MERCHANT_ID = "merchant_id";
    public static final String COL_ACTIVE = "active";

    /**
     * Database creation SQL statement
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
            + COL_CREATION_TIME +" DATETIME, "
            + COL_UPDATE_TIME +" DATETIME, "
            + COL_ID +" INTEGER PRIMARY KEY, "
            + COL_NAME +" VARCHAR(40), "
            + COL_UUID +" VARCHAR(80), "
            + COL_MAJOR +" INTEGER, "
            + COL_MINOR +" INTEGER, "
            + COL_TYPE +" INTEGER, "
            + COL_MERCHANT_ID +" INTEGER, "
            + COL_ACTIVE +" TINYINT(1)"
            + ")";


    /**
     * SQLite accepts the declared types through type affinity: the VARCHAR lengths are not
     * enforced, and id, as INTEGER PRIMARY KEY, becomes the row id, so an insert without an id
     * gets one assigned.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.d(DEBUG_TAG, "onCreate: "+SQL_CREATE_TABLE);
        database.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Leaves the table untouched; a version bump makes no schema change here.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(DEBUG_TAG, "onUpgrade: v"+oldVersion+" to v"+newVersion);
    }

}
