/*
 * Defines the SQLite table for deal selective rows. Its table and column names are public
 * constants for other code to use in queries, and onCreate runs the CREATE TABLE statement.
 * onUpgrade only logs the versions and leaves the table as it is.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealSelectiveTable {
	/*
		DATATYPE TERMINOLOGY
		TEXT: string
		INT: int
		REAL: double, float
		DATETIME: datetime, date, string
	*/	
	private static final String DEBUG_TAG = "DealSelectiveTable";
	
	public static final String TABLE_NAME = "gbGroupBuyer_DealSelective";
	
	/** Field names **/
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_DEAL_ID = "deal_id";
	public static final String COL_ID = "id";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_DEAL_SELECTIVE_NAME = "deal_selective_name";
	public static final String COL_DEAL_SELECTIVE_TYPE_NAME = "deal_selective_type_name";
	public static final String COL_DEAL_SELECTIVE_PRICE = "deal_selective_price";
	public static final String COL_DEAL_SELECTIVE_TOTAL_PURCHASED = "deal_selective_total_purchased";
	public static final String COL_DEAL_SELECTIVE_TARGET_PERSON = "deal_selective_target_person";
	public static final String COL_DEAL_SELECTIVE_TOTAL_QTY = "deal_selective_total_qty";
	public static final String COL_ADDRESS_ID = "address_id";
	
	/**
	 * id is declared INTEGER PRIMARY KEY, so SQLite uses it as the row id. Inserting a second row
	 * with the same id fails on the constraint, and a row inserted without an id gets one
	 * assigned. deal_id is not unique, so one deal can own many rows.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "(" +
					COL_UPDATE_TIME + " DATETIME, " +
					COL_DEAL_ID + " INTEGER, " +
					COL_ID + " INTEGER PRIMARY KEY, " +
					COL_THUMBNAIL + " TEXT, " +
					COL_DEAL_SELECTIVE_NAME + " TEXT, " +
					COL_DEAL_SELECTIVE_TYPE_NAME + " TEXT, " +
					COL_DEAL_SELECTIVE_PRICE + " REAL, " +
					COL_DEAL_SELECTIVE_TOTAL_PURCHASED + " INTEGER, " +
					COL_DEAL_SELECTIVE_TARGET_PERSON + " INTEGER, " +
					COL_DEAL_SELECTIVE_TOTAL_QTY + " INTEGER, " +
					COL_ADDRESS_ID + " INTEGER" +
			")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
