/*
 * Holds the schema of the local group dollar transaction table and creates it through onCreate;
 * the column names are public so queries elsewhere use the same names.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class GroupDollarTransactionTable {
	private static final String DEBUG_TAG = "GroupDollarTransactionTable";
	
	// Table Name
    public static final String TABLE_NAME = "gbGroupBuyer_GroupDollarTransaction";
 
    // Table columns
    public static final String COL_UPDATE_TIME = "update_time";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_DATE = "date";
    /**
     * id is unique only together with user_id, because the primary key is the pair: two users may
     * each have a row with the same id, but inserting the same pair twice fails.
     */
    public static final String COL_ID = "id";
    /**
     * TEXT affinity stores a written number in its text form, while GroupDollarTransaction holds
     * the amount as a double.
     */
    public static final String COL_GROUP_DOLLAR = "groupdollar";
    /**
     * action and content hold JSON text that GroupDollarTransaction reads per language.
     */
    public static final String COL_ACTION = "action";
    public static final String COL_CONTENT = "content";
 
    // Database creation sql statement
    private static final String SQL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME +
        "(" + COL_UPDATE_TIME + " DATETIME, " +
        COL_USER_ID + " INTEGER, " +
        COL_DATE + " DATETIME, " +
        COL_ID + " INTEGER, " +
        COL_GROUP_DOLLAR + " TEXT, " +
        COL_ACTION + " TEXT, " +
        COL_CONTENT + " TEXT, " +
        "PRIMARY KEY(" + COL_USER_ID + ", " + COL_ID + ")"
    +
        ")";
    
 // Database creation
    public static void onCreate(SQLiteDatabase database) {
 		Log.d(DEBUG_TAG, "onCreate: " + SQL_CREATE_TABLE);
     	database.execSQL(SQL_CREATE_TABLE);
 	}
 
 	// Database upgrade
 	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
 		Log.d(DEBUG_TAG, "onUpgrade: v" + oldVersion + " to v" + newVersion);
     }
}
