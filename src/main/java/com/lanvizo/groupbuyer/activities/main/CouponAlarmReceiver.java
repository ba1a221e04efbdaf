/*
 * Runs when an alarm broadcast arrives and checks whether the logged-in user has coupons about to
 * expire. With no logged-in user, or a count of zero, nothing happens. Otherwise a pluralised
 * reminder is built from the count and the day window. While the app is in the foreground, the
 * reminder goes out as a local ACTION_SHOW_ALERT_MESSAGE broadcast; otherwise it is posted as a
 * system notification that opens MainActivity.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvizo.groupbuyer.activities.MainActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.User;

public class CouponAlarmReceiver extends BroadcastReceiver {
    private final static String DEBUG_TAG = "CouponAlarmReceiver";
    /**
     * Every notification is posted under this fixed id, so a new reminder replaces the one already
     * showing instead of stacking.
     */
    private final static int NOTIFICATION_ID = 30001;

    public final static int REQUEST_CODE = 90005;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "onReceive: " + intent);
        checkWillExpireCoupon(context);
    }

    private void checkWillExpireCoupon(Context context) {

        AppManager appManager = AppManager.getInstance(context);
        User user = appManager.getLoggedInUser();
        if (user != null) {
            Resources res = context.getResources();
            // The stored reminder setting is offset by one. With no stored value the default 0
            // gives a 1-day window; a stored 2 gives 3. That window is passed to the coupon count
            // and also used in the message.
            int expireDay = appManager.getIntPreferenceForKey("APP_SETTING_REMINDER_DATE", 0) + 1;
            int number = appManager.getWillExpireCouponCount(user.getId(), expireDay);
            if (number > 0) {
                // Each quantity string picks its plural form from its own number. For example, 1
                // coupon and 3 days combine a singular coupon phrase with a plural day phrase. The
                // two parts are joined with no separator added in code.
                String notificationMessage = res.getQuantityString(R.plurals.NOTIFICATION_COUPON_WILL_EXPIRE_REMINDER, number, number);
                notificationMessage += res.getQuantityString(R.plurals.NOTIFICATION_COUPON_WILL_EXPIRE_REMINDER_DAY, expireDay, expireDay);
                // In the foreground the reminder becomes an in-app alert rather than a system
                // notification, so the user sees one or the other, never both.
                if (appManager.isAppInForeground()) {
                    sendBroadCastMessage(context, notificationMessage);
                } else {
                    // A stored true suppresses the sound, and when no value is stored the sound
                    // plays.
                    boolean soundOff = appManager.getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_SOUND", false);
                    createLocalNotification(context, notificationMessage, soundOff);
                }
            }
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this process get the alert. The
     * extra keys must match what the alert receiver reads.
     */
    private void sendBroadCastMessage(Context context, String message) {
        Intent intent = new Intent();
        intent.setAction(BroadcastMessage.ACTION_SHOW_ALERT_MESSAGE);
        intent.putExtra("intentAlertMessage", message);
        intent.putExtra("intentAlertConfirm", context.getString(R.string.COMMON_CONFIRM));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void createLocalNotification(Context context, String message, boolean soundOff) {
        Intent resultIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // MainActivity receives this launch option when the user taps the notification. It arrives
        // with MainActivity's parent stack built beneath it.
        resultIntent.putExtra("intentLaunchOption", "launchOptionWillExpireCoupon");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Uses request code 0 with FLAG_UPDATE_CURRENT, so a matching PendingIntent that already
        // exists keeps its identity but has its extras replaced by these.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.APP_NAME));
        mBuilder.setContentText(message);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        // The LED uses ARGB colour 0xFFFF7900 (fully opaque), on for 1000 ms and off for 3000 ms.
        mBuilder.setLights(0xFFFF7900, 1000, 3000);
        // The pattern is no delay, vibrate for 1000 ms, then a 0 ms pause.
        mBuilder.setVibrate(new long[]{0, 1000, 0});

        // The default notification sound is attached only when the user setting does not turn
        // sound off.
        if (!soundOff) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(uri);
        }

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
