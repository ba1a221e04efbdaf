/*
 * Defines the contact list table, which DatabaseHelper creates on a fresh install and in its
 * version 70 upgrade step.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ContactTable {

	private static final String DEBUG_TAG = "ContactTable";
	public static final String TABLE_NAME = "gbGroupBuyer_ContactList";
	public static final String COL_UPDATE_TIME = "update_time";
	public static final String COL_ID = "id";
	public static final String COL_NUMBER = "number";
	public static final String COL_NAME = "name";
	public static final String COL_TYPE = "type";

	/**
	 * The id type name is int(11), not exactly INTEGER, so SQLite gives it integer affinity but
	 * does not alias it to the rowid. Each row must supply its own id, and a repeated id breaks
	 * the primary key.
	 */
	private static final String SQL_CREATE_TABLE = "CREATE TABLE " 
			+ TABLE_NAME
			+ "(" + COL_UPDATE_TIME + " DATETIME"
			+ ", " + COL_ID + " int(11) PRIMARY KEY"
			+ ", " + COL_NUMBER + " TEXT"
			+ ", " + COL_NAME + " TEXT"
			+ ", " + COL_TYPE + " int(1)"
			+ ")";


	public static void onCreate(SQLiteDatabase db) {
		Log.d(DEBUG_TAG, ("onCreate: " + SQL_CREATE_TABLE)); 
		db.execSQL(SQL_CREATE_TABLE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, ("onUpgrade: v" + oldVersion + " to v" + newVersion)); 
	}
}
