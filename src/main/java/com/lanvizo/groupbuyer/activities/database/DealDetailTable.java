/*
 * Defines the SQLite table for deal details: its name, the column names and the SQL that creates
 * it and evolves it across database versions. The public column constants are the same strings
 * used in the CREATE statement, so other code that builds queries or ContentValues with them
 * matches the schema. onCreate builds the full current schema, including every column that the
 * upgrade statements add. onUpgrade replays only the per-version ALTER statements for versions
 * after the stored one. These static hooks take an open SQLiteDatabase and are meant to be called
 * from a database helper's create, upgrade and downgrade callbacks.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

public class DealDetailTable {
	/**
	 * Tag for every Log.d call in this class, so its schema messages can be filtered in logcat.
	 */
	private static final String DEBUG_TAG = "DealDetailTable";
    public static final String TABLE_NAME = "gbGroupBuyer_DealDetail";
    
    /**
     * Column names are public so callers can refer to them instead of repeating string literals;
     * renaming one here changes the SQL below but does not change existing installed tables.
     */
    public final static String COL_UPDATE_TIME = "update_time";
    public final static String COL_ID = "id";
	/**
	 * Columns declared VARCHAR(1) hold single-character flag values; this class does not fix which
	 * characters are used.
	 */
	public final static String COL_DISPLAY = "display";
    public final static String COL_LAST_POSTDATE = "last_postdate";
    public final static String COL_IS_MAIN_DEAL = "is_main_deal";
    public final static String COL_DEAL_URL = "deal_url";
    public final static String COL_CATEGORY_CODE = "category_code";
    public final static String COL_SUBCATEGORY = "subcategory";
    public final static String COL_LOCATION = "location";
    public final static String COL_THUMBNAIL = "thumbnail";
    public final static String COL_MAIN_IMAGE = "main";
    public final static String COL_DEAL_START_DATE = "deal_start_date";
    public final static String COL_DEAL_END_DATE = "deal_end_date";
    public final static String COL_COUPON_START_DATE = "deal_coupon_start_date";
    public final static String COL_COUPON_END_DATE = "deal_coupon_end_date";
    public final static String COL_DEAL_HAVE_SELECTIVE = "deal_have_selective";
    public final static String COL_DEAL_HAVE_DESCRIPTION = "deal_have_description";    
    public final static String COL_TOTAL_PURCHASED = "deal_total_purchased";
    public final static String COL_TOPIC = "deal_topic";
    public final static String COL_SHORT_TOPIC = "deal_short_topic";
    public final static String COL_PRICE = "deal_price";
    public final static String COL_FINAL_PRICE = "deal_final_price";
    public final static String COL_DISPLAY_PRICE = "deal_display_price";
    public final static String COL_DEAL_DISCOUNT = "deal_discount";
    public final static String COL_IS_DEPOSIT = "is_deposit";
    public final static String COL_PACKAGE_PRICE = "deal_package_price";
    public final static String COL_NUM_PACKAGE = "deal_num_package";
    public final static String COL_PACKAGE_NAME = "deal_package_name";
    public final static String COL_TARGET_PERSON = "deal_target_person";
    public final static String COL_TARGET_PERSON_ALLOW_MAX_BUY = "target_person_allow_max_buy";
    public final static String COL_TARGET_PERSON_ALLOW_MIN_BUY = "target_person_allow_min_buy";
    public final static String COL_TOTAL_QTY = "deal_total_qty";
    public final static String COL_IS_CALENDAR_MODE = "is_calendar_mode";
    public final static String COL_CALENDAR_DELAY_DAY = "calendar_delay_day";
    public final static String COL_IS_SUPPORT_MULTIPLE_COUPON_CODE = "is_support_multiple_coupon_code";
    public final static String COL_DELIVERY_DELAY_DAY = "delivery_delay_day";
    public final static String COL_IS_LIMIT_PROVIDE = "is_limit_provide";
    public final static String COL_DOWNLOAD_COUPON_CALENDAR_MODE = "download_coupon_calendar_mode";
    public final static String COL_CAN_FACEBOOK_WALLPOST = "can_facebook_wallpost";
    public final static String COL_COMPANY_NAME = "company_name";
    public final static String COL_COMPANY_TEL = "company_tel";
    public final static String COL_COMPANY_EMAIL = "company_email";
    public final static String COL_COMPANY_ADDRESS = "company_address";
    public final static String COL_SPECIAL_DEAL_URL = "special_deal_url";
    
    /**
     * A fresh install gets every column here, including deal_discount and special_deal_url, so a
     * new column must be added both here and as an ALTER entry in onUpgrade. Running that ALTER on
     * a table created from this statement would fail with a duplicate column error.
     */
    private final static String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
    		+ "(" + COL_UPDATE_TIME + " DATETIME, "
            + COL_ID + " INTEGER PRIMARY KEY, "
            + COL_DISPLAY + " VARCHAR(1), "
            + COL_LAST_POSTDATE + " DATETIME, "
    		+ COL_IS_MAIN_DEAL + " VARCHAR(1), "
            + COL_DEAL_URL + " TEXT, "
            + COL_CATEGORY_CODE + " TEXT, "
            + COL_SUBCATEGORY + " TEXT, "
            + COL_LOCATION + " TEXT, "
            + COL_THUMBNAIL + " TEXT, "
            + COL_MAIN_IMAGE + " TEXT, "
            + COL_DEAL_START_DATE + " DATETIME, "
            + COL_DEAL_END_DATE + " DATETIME, "
            + COL_COUPON_START_DATE + " DATETIME, "
            + COL_COUPON_END_DATE + " DATETIME, "
            + COL_DEAL_HAVE_SELECTIVE + " VARCHAR(1), "
            + COL_DEAL_HAVE_DESCRIPTION + " VARCHAR(1), "
            + COL_TOTAL_PURCHASED + " INTEGER, "
            + COL_TOPIC + " TEXT, "
            + COL_SHORT_TOPIC + " TEXT, "
            + COL_PRICE + " REAL, "
            + COL_FINAL_PRICE + " REAL, "
            + COL_DISPLAY_PRICE + " REAL, "
            + COL_DEAL_DISCOUNT + " REAL, "
            + COL_IS_DEPOSIT + " VARCHAR(1), "
            + COL_PACKAGE_PRICE + " REAL, "
            + COL_NUM_PACKAGE + " INTEGER, "
            + COL_PACKAGE_NAME + " TEXT, "
            + COL_TARGET_PERSON + " INTEGER, "
            + COL_TARGET_PERSON_ALLOW_MAX_BUY + " INTEGER, "
            + COL_TARGET_PERSON_ALLOW_MIN_BUY + " INTEGER, "
            + COL_TOTAL_QTY + " INTEGER, "
            + COL_IS_CALENDAR_MODE + " VARCHAR(1), "
            + COL_CALENDAR_DELAY_DAY + " INTEGER, "
            + COL_IS_SUPPORT_MULTIPLE_COUPON_CODE + " VARCHAR(1), "
            + COL_DELIVERY_DELAY_DAY + " INTEGER, "
            + COL_IS_LIMIT_PROVIDE + " VARCHAR(1), "
            + COL_DOWNLOAD_COUPON_CALENDAR_MODE + " VARCHAR(1), "
            + COL_CAN_FACEBOOK_WALLPOST + " VARCHAR(1), "
            + COL_COMPANY_NAME + " TEXT, "
            + COL_COMPANY_TEL + " TEXT, "
            + COL_COMPANY_EMAIL + " TEXT, "
            + COL_COMPANY_ADDRESS + " TEXT, "
            + COL_SPECIAL_DEAL_URL + " TEXT)";
    
    /**
     * Brings tables created before version 3 up to date by adding the deal_discount column, which
     * the create statement already includes.
     */
    private static final String SQL_TABLE_UPGRADE_V3 = "ALTER TABLE " + TABLE_NAME 
    		+ " ADD COLUMN " + COL_DEAL_DISCOUNT + " REAL";
    /**
     * Version 60 step, adding special_deal_url for tables created by earlier versions.
     */
    private static final String SQL_TABLE_UPGRADE_V60 = "ALTER TABLE " + TABLE_NAME 
    		+ " ADD COLUMN " + COL_SPECIAL_DEAL_URL + " TEXT";
    
    /**
     * Plain CREATE TABLE without IF NOT EXISTS, so execSQL throws if the table already exists;
     * call it only on a new database.
     */
    public static void onCreate(SQLiteDatabase db) {
        Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
        db.execSQL(SQL_CREATE_TABLE);
    }
    
    /**
     * Walks every version from oldVersion+1 through newVersion and runs the ALTER registered for
     * that version, if any. Example: old 2, new 61 runs V3 at i=3, nothing for 4 to 59, V60 at
     * i=60, and nothing at 61. Old 60, new 61 runs nothing. If oldVersion is at or above
     * newVersion the loop does not run.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
    	
    	// Keys are the version numbers as decimal strings, and the lookup uses String.valueOf(i).
    	// A key such as "03" would never match.
    	HashMap<String, String> upgradeChanges = new HashMap<String, String>();
    	upgradeChanges.put("3", SQL_TABLE_UPGRADE_V3);
    	upgradeChanges.put("60", SQL_TABLE_UPGRADE_V60);
    	
    	String sql = "";
    	for (int i = oldVersion + 1; i <= newVersion; i = i + 1) {
    		sql = upgradeChanges.get(String.valueOf(i));
    		// Versions with no entry give null and are skipped, so most version bumps leave this
    		// table unchanged; the log line below then prints "null".
    		if (sql != null) {
    			db.execSQL(sql);
    		}
    		Log.d(DEBUG_TAG, "!!! Upgrading to v" + i + ": " + sql);
    	}
    }
    
    /**
     * Only logs; the table and its columns are left as they are on a downgrade.
     */
    public static void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(DEBUG_TAG, "!!! Downgrade from v" + oldVersion + " to v" + newVersion);
    }
}
