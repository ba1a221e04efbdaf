/*
 * Holds the column names and the CREATE VIEW statement for an SQLite view that pairs each merchant
 * with each of its stores. It also supplies a creation hook that runs the statement and an upgrade
 * hook that only logs. Store columns whose names clash with merchant ones are renamed with a
 * store_ prefix, giving one flat row per merchant–store pair that MerchantDetails mirrors field
 * for field.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MerchantDetailsView {

    private static final String DEBUG_TAG = "MerchantDetailsView";

    public static final String VIEW_NAME = "gbGroupBuyer_MerchantDetailsView";
    public static final String COL_CREATION_TIME = "creation_time";
    public static final String COL_UPDATE_TIME = "update_time";
    public static final String COL_ID = "id";
    public static final String COL_NAME = "name";
    public static final String COL_DESC = "desc";
    /**
     * Address, district, coordinates and phone are selected from the store table alone, even
     * though these constants carry no store prefix.
     */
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

    public static final String COL_STORE_CREATION_TIME = "store_creation_time";
    public static final String COL_STORE_UPDATE_TIME = "store_update_time";
    public static final String COL_STORE_ID = "store_id";
    public static final String COL_STORE_NAME = "store_name";
    public static final String COL_STORE_ACTIVE = "store_active";

    // column for distance calculation
    public static final String COL_COS_LAT_RAD = "cos_lat_rad";
    /**
     * These four values come from the store table. With them, the cosine of the angular distance
     * to a point (φ, λ) takes only products and sums: sin_lat·sinφ + cos_lat·cosφ·(cos_long·cosλ +
     * sin_long·sinλ).
     */
    public static final String COL_COS_LONG_RAD = "cos_long_rad";
    public static final String COL_SIN_LAT_RAD = "sin_lat_rad";
    public static final String COL_SIN_LONG_RAD = "sin_long_rad";

    // database creation SQL statement
    private static final String SQL_CREATE_TABLE = "CREATE VIEW " + VIEW_NAME + " AS " +

            "SELECT "

            // Merchant columns
            +"a."+ COL_CREATION_TIME +", "
            +"a."+ COL_UPDATE_TIME +", "
            +"a."+ COL_ID +", "
            +"a."+ COL_NAME +", "
            +"a."+ COL_DESC +", "
            +"a."+ COL_EMAIL +", "
            +"a."+ COL_ICON_IMG +", "
            +"a."+ COL_COVER_IMG +", "
            +"a."+ COL_DESC_IMG +", "
            +"a."+ COL_CATEGORY +", "
            +"a."+ COL_ACTIVE

            +", "

            // MerchantStore columns
            +"b."+ COL_CREATION_TIME +" AS "+ COL_STORE_CREATION_TIME +", "
            +"b."+ COL_UPDATE_TIME +" AS "+ COL_STORE_UPDATE_TIME +", "
            +"b."+ COL_ID +" AS "+ COL_STORE_ID +", "
            +"b."+ COL_NAME +" AS "+ COL_STORE_NAME +", "
            +"b."+ COL_ADDR +", "
            +"b."+ COL_DISTRICT +", "
            +"b."+ COL_LATITUDE +", "
            +"b."+ COL_LONGITUDE +", "
            +"b."+ COL_PHONE +", "
            +"b."+ COL_ACTIVE +" AS "+ COL_STORE_ACTIVE +", "
            +"b."+ COL_SIN_LAT_RAD +", "
            +"b."+ COL_COS_LAT_RAD +", "
            +"b."+ COL_SIN_LONG_RAD +", "
            +"b."+ COL_COS_LONG_RAD

            +" FROM "

            +"gbGroupBuyer_Merchant AS a, "
            +"gbGroupBuyer_MerchantStore AS b"

            +" WHERE a."+ COL_ID +" = b.user_id";

    /**
     * The FROM list with WHERE a.id = b.user_id is an inner join. A merchant with no store yields
     * no row, and one with three stores yields three rows sharing the same id, so id is not unique
     * in this view and store_id tells the rows apart.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.d(DEBUG_TAG, "onCreate: "+SQL_CREATE_TABLE);
        database.execSQL(SQL_CREATE_TABLE);
    }

    /**
     * Logs only; the view is neither dropped nor recreated, so its column list stays as first
     * created.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(DEBUG_TAG, "onUpgrade: v"+oldVersion+" to v"+newVersion);
    }
}
