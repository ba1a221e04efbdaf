/*
 * Defines the table of the user's deal coupons, one row per DealCoupon. The nested Image and Other
 * values are flattened into the thumbnail and download_coupon_calendar_mode columns.
 * DatabaseHelper creates it only in onCreate.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealCouponTable {

	private static final String DEBUG_TAG = "DealCouponTable";
	public static final String TABLE_NAME = "gbGroupBuyer_DealCoupon";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_USER_ID = "user_id";
	public static final String COL_ID = "id";
	public static final String COL_DEAL_ID = "deal_id";
	public static final String COL_DEAL_SHORT_TOPIC = "deal_short_topic";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_COUPON_CODE = "coupon_code";
	public static final String COL_COUPON_QTY = "coupon_qty";
	public static final String COL_COUPON_STATUS = "coupon_status";
	public static final String COL_COUPON_IS_DOWNLOAD = "coupon_is_download";
	public static final String COL_COUPON_IS_USED = "coupon_is_used";
	public static final String COL_COUPON_BOUGHT_DATE = "coupon_bought_date";
	public static final String COL_COUPON_START_DATE = "coupon_start_date";
	public static final String COL_COUPON_END_DATE = "coupon_end_date";
	public static final String COL_DEAL_SELECTIVE = "deal_selective";
	public static final String COL_COUPON_EXCHANGE_ADDRESS = "coupon_exchange_address";
	public static final String COL_COUPON_DELIVERY_ADDRESS = "coupon_delivery_address";
	public static final String COL_DOWNLOAD_COUPON_CALENDAR_MODE = "download_coupon_calendar_mode";

	/**
	 * The key is the triple user_id, deal_id, id. The same coupon id may appear under another user
	 * or deal, but a second row with all three equal violates the key. A composite key is not a
	 * rowid alias, so id is never filled in automatically. The VARCHAR(1) columns get text
	 * affinity with no length check and carry the Y/N text that DealCoupon's String setters read.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE " 
			+ TABLE_NAME
			+ "(" + COL_UPDATE_TIME + " DATETIME"
			+ ", " + COL_USER_ID + " INTEGER"
			+ ", " + COL_ID + " INTEGER"
			+ ", " + COL_DEAL_ID + " INTEGER"
			+ ", " + COL_DEAL_SHORT_TOPIC + " TEXT"
			+ ", " + COL_THUMBNAIL + " TEXT"
			+ ", " + COL_COUPON_CODE + " TEXT"
			+ ", " + COL_COUPON_QTY + " INTEGER"
			+ ", " + COL_COUPON_STATUS + " TEXT"
			+ ", " + COL_COUPON_IS_DOWNLOAD + " VARCHAR(1)"
			+ ", " + COL_COUPON_IS_USED + " VARCHAR(1)"
			+ ", " + COL_COUPON_BOUGHT_DATE + " DATE"
			+ ", " + COL_COUPON_START_DATE + " DATE"
			+ ", " + COL_COUPON_END_DATE + " DATE"
			+ ", " + COL_DEAL_SELECTIVE + " TEXT"
			+ ", " + COL_COUPON_EXCHANGE_ADDRESS + " TEXT"
			+ ", " + COL_COUPON_DELIVERY_ADDRESS + " TEXT"
			+ ", " + COL_DOWNLOAD_COUPON_CALENDAR_MODE + " VARCHAR(1)"
			+ ", PRIMARY KEY(" + COL_USER_ID + ", " + COL_DEAL_ID + ", " + COL_ID + ")"
			+ ")";

	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, ("onCreate: " + SQL_CREATE_TABLE)); 
		db.execSQL(SQL_CREATE_TABLE);
	}

	/**
	 * Only logs the versions; no columns change here.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, ("onUpgrade: v" + oldVersion + " to v" + newVersion)); 
	}
}
