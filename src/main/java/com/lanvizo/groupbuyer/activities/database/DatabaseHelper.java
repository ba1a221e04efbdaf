/*
 * Builds and migrates the app's SQLite database by calling the static onCreate and onUpgrade
 * methods of each table class. SQLiteOpenHelper calls onCreate when no database exists and
 * onUpgrade when the stored version is below DATABASE_VERSION. Both paths must therefore end with
 * the same set of tables.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DEBUG_TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "gbGroupBuyer.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. Each new step
	 * needs a branch in onUpgrade and a matching call in onCreate.
	 */
	private static final int DATABASE_VERSION = 70;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		//v=1
		DealLocationTable.onCreate(db);
		DealCategoryTable.onCreate(db);
		DealSubCategoryTable.onCreate(db);
		DealSequenceTable.onCreate(db);
		DealDetailTable.onCreate(db);
		DealExchangeAddressTable.onCreate(db);
		DealDescriptionTable.onCreate(db);
		DealSelectiveTable.onCreate(db);
		DealCouponTable.onCreate(db);
		FacebookFeedTable.onCreate(db);
		GroupDollarTransactionTable.onCreate(db);
		GiftTable.onCreate(db);
		
		//v=2
		NotificationShopTable.onCreate(db);
		LocationNotificationTable.onCreate(db);
		LocationNotificationRequestTable.onCreate(db);
		
		//v=4
		MerchantTable.onCreate(db);
		MerchantBeaconTable.onCreate(db);
		MerchantSequenceTable.onCreate(db);
		CampaignTable.onCreate(db);
		MerchantGiftTable.onCreate(db);
		ECouponTable.onCreate(db);
		MissionTable.onCreate(db);
		MissionApplicationTable.onCreate(db);
		StampRedeemTable.onCreate(db);
		MerchantGiftRedeemTable.onCreate(db);
		ECouponNotificationTable.onCreate(db);
		
		//v=5
		MerchantStoreTable.onCreate(db);
		MerchantDetailsView.onCreate(db);

		//v=70
		ContactTable.onCreate(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(DEBUG_TAG, "onUpgrade: " + oldVersion + " -> " + newVersion);

		// Runs one step per version passed. For example, going from 4 to 70: v=5 adds the store
		// table and details view, v=60 calls DealDetailTable.onUpgrade, and v=70 adds the contact
		// table; versions with no branch do nothing. Plain CREATE TABLE fails if the table exists,
		// so a step must not create a table an earlier version already made.
		for (int v = oldVersion + 1; v <= newVersion; v++){

			if(v == 2){
				NotificationShopTable.onCreate(db);
				LocationNotificationTable.onCreate(db);
				LocationNotificationRequestTable.onCreate(db);
			}
			else if(v == 3) {
				// Receives the overall oldVersion and newVersion, not v. An upgrade from 2 to 70
				// therefore calls DealDetailTable.onUpgrade twice, here and at v=60, both times
				// with 2 and 70.
				DealDetailTable.onUpgrade(db, oldVersion, newVersion);
			}
			else if(v == 4){
				MerchantTable.onCreate(db);
				MerchantBeaconTable.onCreate(db);
				MerchantSequenceTable.onCreate(db);
				CampaignTable.onCreate(db);
				MerchantGiftTable.onCreate(db);
				ECouponTable.onCreate(db);
				MissionTable.onCreate(db);
				MissionApplicationTable.onCreate(db);
				StampRedeemTable.onCreate(db);
				MerchantGiftRedeemTable.onCreate(db);
				ECouponNotificationTable.onCreate(db);
			}
			else if(v == 5){
				MerchantStoreTable.onCreate(db);
				MerchantDetailsView.onCreate(db);
			}
			else if(v == 60) {
				DealDetailTable.onUpgrade(db, oldVersion, newVersion);
			}
			else if(v == 70) {
				ContactTable.onCreate(db);
			}

		}
	}



}
