/*
 * Declares the SQLite table that stores a display order for each combination of type, category and
 * id. It exposes the names as constants and creates the table in onCreate, while onUpgrade only
 * logs.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DealSequenceTable {
	/*
		DATATYPE TERMINOLOGY
		TEXT: string
		INT: int
		REAL: double, float
		DATETIME: datetime, date, string
	*/	
	private static final String DEBUG_TAG = "DealSequenceTable";
	
	public static final String TABLE_NAME = "gbGroupBuyer_DealSequence";	
	
	/** 
	 * Field names 
	 **/
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_TYPE = "type";
	public static final String COL_CATEGORY = "category";
	public static final String COL_ID = "id";
	public static final String COL_DISPLAY_ORDER = "display_order";
	
	/**
	 * The key spans type, category and id together. The same id may appear once for each type and
	 * category pair, but a second row with an identical triple is rejected.
	 */
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + TABLE_NAME + "(" +
					COL_UPDATE_TIME + " DATETIME, " +
					COL_TYPE + " TEXT, " +
					COL_CATEGORY + " TEXT, " +
					COL_ID + " INTEGER, " +
					COL_DISPLAY_ORDER + " INTEGER, " +
					"PRIMARY KEY(" + COL_TYPE + ", " + COL_CATEGORY + ", " + COL_ID + ")" +
			")";
	
	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
		db.execSQL(SQL_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
	}
}
