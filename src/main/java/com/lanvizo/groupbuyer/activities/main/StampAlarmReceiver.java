/*
 * Turns an alarm broadcast into local notifications about stamp cards nearing expiry. onReceive
 * calls checkWillExpireCoupon, which, only for a logged-in user, queries AppManager for stamps
 * expiring within the configured reminder window. For each result it builds a localized message
 * and calls createLocalNotification, whose tap opens MainActivity with the merchant id. A
 * notification id counter persisted in preferences is advanced for every notification so that
 * recent ones don't replace each other.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvizo.groupbuyer.activities.MainActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.ExpireStampInfo;
import com.lanvizo.groupbuyer.activities.database.User;

import java.util.List;

/**
 * Broadcast receiver for local notifications in user's stamp cards
 *
 */

public class StampAlarmReceiver extends BroadcastReceiver {

    private static final String DEBUG_TAG = "StampAlarmReceiver";
    public static final int REQUEST_CODE = 90500;

    /**
     * Together with DEFAULT_NOTIFICATION_ID, this bounds the ids to 30300..30400, which gives 101
     * distinct ids before older notifications get replaced.
     */
    private static final int DEFAULT_NOTIFICATION_CYCLE_LIMIT = 100;
    private static final int DEFAULT_NOTIFICATION_ID = 30300;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "onReceive: " + intent);

        checkWillExpireCoupon(context);
    }

    /**
     * Notify the logged-in user about stamp cards that are about to expire
     */
    private void checkWillExpireCoupon(Context context){
        AppManager appManager = AppManager.getInstance(context);
        User user = appManager.getLoggedInUser();

        if (user != null) {
            Resources res = context.getResources();
            // The window is the stored setting plus one, e.g. a stored 2 queries and reports 3
            // days; when unset it is 1.
            int next_expire_date = appManager.getIntPreferenceForKey("APP_SETTING_STAMP_REMINDER_DATE", 0) + 1;
            List<ExpireStampInfo> expireStampInfoList = appManager.getWillExpireStampInfo(user.getId(),
                    next_expire_date);

            // A null list posts nothing; an empty list has the same effect through the loop.
            if (expireStampInfoList != null){
                String currentLanguage = appManager.getAppLanauage().getName();
                // A stored true makes createLocalNotification skip the default sound; the default
                // false keeps the sound.
                boolean shouldMuteSound = appManager.getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_SOUND", false);

                for (ExpireStampInfo expiredStampInfo : expireStampInfoList) {
                    // Notification ids cycle within a fixed range
                    int notification_id = AppManager.getInstance(context).getIntPreferenceForKey(
                                    "StampNotificationId",
                                    DEFAULT_NOTIFICATION_ID) + 1;
                    // The first use with no stored counter gives 30301; a stored 30400 becomes
                    // 30401, which exceeds 30400 and wraps to 30300.
                    if (notification_id > DEFAULT_NOTIFICATION_ID
                            + DEFAULT_NOTIFICATION_CYCLE_LIMIT) {
                        notification_id = DEFAULT_NOTIFICATION_ID;
                    }
                    // Saved before notifying, so the next notification, in this loop or a later
                    // alarm, continues from this value.
                    AppManager.getInstance(context).savePreferenceForKey(
                            "StampNotificationId", notification_id);
                    // The message joins the merchant name in the current app language with a
                    // plural day phrase; next_expire_date serves as both plural quantity and
                    // format argument.
                    String strStampExpireReminder = res.getString(R.string.NOTIFICATION_STAMP_WILL_EXPIRE_REMINDER, expiredStampInfo.getMerhcantName(currentLanguage));
                    strStampExpireReminder += res.getQuantityString(R.plurals.NOTIFICATION_STAMP_WILL_EXPIRE_REMINDER_DAY, next_expire_date, next_expire_date);

                    createLocalNotification(
                            context,
                            notification_id,
                            strStampExpireReminder,
                            shouldMuteSound,
                            expiredStampInfo.getMerchantId());

                }
            }
        }

    }

    /**
     * Sends the message and the confirm label to receivers registered with LocalBroadcastManager
     * for this action; it stays within this process.
     */
    private void sendBroadCastMessage(Context context, String message) {
        Intent intent = new Intent();
        intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SHOW_STAMP_MESSAGE");
        intent.putExtra("intentAlertMessage", message);
        intent.putExtra("intentAlertConfirm", context.getString(R.string.COMMON_CONFIRM));

        LocalBroadcastManager.
                getInstance(context).
                sendBroadcast(intent);
    }

    /**
     * The notificationId is used both as the PendingIntent request code and as the notify id, so
     * reposting the same id replaces both the notification and its intent extras.
     */
    private void createLocalNotification(Context context, int notificationId, String title, boolean shouldMuteSound, int merchantId){
        Intent notificationIntent = new Intent(context
                .getApplicationContext(), MainActivity.class);
        // These extra keys are exact strings, and any code that reads them must match their
        // spelling.
        notificationIntent.putExtra("intentLaunchOption", "launchOptionWillExpireStamp");
        notificationIntent.putExtra("intentMerhcnatId", merchantId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Builds a back stack from MainActivity's declared parent chain, so Back after tapping
        // follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Each stamp notification uses its notification id as request code with FLAG_UPDATE_CURRENT,
        // so each keeps its own PendingIntent and merchant id.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(context.getString(R.string.NOTIFICATION_STAMP_REMINDER_TITLE));
        builder.setContentText(title);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // The light is set to ARGB (255, 255, 121, 0), on for 1000 ms and off for 3000 ms. The
        // vibrate pattern means no delay, then 1000 ms of vibration.
        builder.setLights(Color.argb(255, 255, 121, 0), 1000, 3000);
        builder.setVibrate(new long[] { 0, 1000, 0 });
        if (shouldMuteSound == false) {
            Uri notificationSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notificationSound);
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification instead of adding a new
        // one.
        notificationManager.notify(notificationId, builder.build());
    }
}
