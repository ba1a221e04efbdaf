/*
 * Reacts to any broadcast it receives by logging the intent and starting two alarms through the
 * shared app manager.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
	
	private static final String DEBUG_TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(DEBUG_TAG, "onReceive: " + intent);
		AppManager appManager = AppManager.getInstance(context);
		appManager.startCouponReminderAlarm();
		appManager.startLocationAlarm();
		// Released only after both alarm calls have run.
		appManager.releaseInstance();
	}

}
