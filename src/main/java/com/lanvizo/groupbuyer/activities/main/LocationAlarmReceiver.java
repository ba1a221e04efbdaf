/*
 * Runs on each alarm broadcast: it reads the user's last known location from AppManager, saves it,
 * schedules the next alarm, and then looks up one location-notification geofence within 5 km of
 * that point. If that notification has not been requested today and its gender and age-group
 * filters match the logged-in user, it posts a request to the server with device details and
 * coordinates. The server's reply decides two things: whether the request is stored locally, and
 * whether a popup opens LocationNotificationActivity. The popup path first caches the notification
 * image in app data. The Context from onReceive is kept in a field that every later step,
 * including the asynchronous callbacks, reads.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.LocationNotificationActivity;
import com.lanvizo.groupbuyer.activities.MainActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.LocationNotification;
import com.lanvizo.groupbuyer.activities.database.NotificationShopGeofence;
import com.lanvizo.groupbuyer.activities.database.RequestLocationNotificationResult;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;

import java.util.List;

public class LocationAlarmReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = "LocationAlarmReceiver";
    public static final int REQUEST_CODE = 90016;
    /**
     * Holds the Context of the most recent onReceive; the network listener and the AsyncTask read
     * it after onReceive has already returned.
     */
    private Context _context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "onReceive: " + intent);

        // Must be stored before the lookup starts, because every helper reads _context instead of
        // taking a parameter.
        _context = context;

        getLocationPushBaseOnUserLocation();
    }

    /**
     * The location is saved and the next alarm is set before the null check, so the alarm chain
     * continues even when no location is known.
     */
    private void getLocationPushBaseOnUserLocation() {
        // Get user location and try to find if matching location notification to suggest to user
        AppManager appManager = AppManager.getInstance(_context);
        Location location = appManager.getUserLastLocation();
        Log.d(DEBUG_TAG, "getLocationPushBaseOnUserLocation: " + location);

        // Called even when location is null.
        appManager.savePmLocation(location);

        // Set the next alarm
        appManager.setReportLocationAlarm();

        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // With a 5 km radius and a count of 1, at most one geofence comes back, and only that
            // first candidate is ever considered.
            float radiusKM = 5.0F;
            int excludedNotificationId = 0;
            int count = 1;
            List<NotificationShopGeofence> geofences = DataManager.getInstance(_context).getNotificationGeofenceByCoordinateAndRadius(latitude, longitude, radiusKM, excludedNotificationId, count);
            // An empty list ends the run; the next alarm is already scheduled above.
            if (geofences.size() == 0) {
                // Nothing to be done
            } else {
                // Found location notification
                final NotificationShopGeofence geofence = geofences.get(0);
                // Check if this notification has been suggested today
                boolean requested = DataManager.getInstance(_context).isLocationNotificationRequestedToady(geofence.getNotificationId());
                // Once-per-day guard, so the same notification is not requested again on every
                // alarm.
                if (!requested) {
                    // Get location notification
                    final LocationNotification notification = DataManager.getInstance(_context).getLocationNotificationById(geofence.getNotificationId());

                    // Check if user gender and age match
                    User user = AppManager.getInstance(_context).getLoggedInUser();
                    // A value of 0 on the notification means no restriction for that attribute;
                    // otherwise a logged-in user with the same value is required. Example: gender
                    // 2 and age group 0 passes for a user with gender 2, but fails when no user is
                    // logged in. With no user, only a notification with both values at 0 passes.
                    if ((notification.getGender() == 0 || (user != null && user.getGender() == notification.getGender())) && (notification.getAgeGroup() == 0 || (user != null && user.getAgeGroup() == notification.getAgeGroup()))) {
                        // User age and gender match, report to server
                        requestLocationNotification(notification, location);
                    }
                }
            }
        }
    }

    /**
     * Builds a POST request whose URL comes from a stored preference and sends it at once; the
     * reply is handled later in the listener below, on whatever thread NetworkManager uses for its
     * callbacks.
     */
    private void requestLocationNotification(final LocationNotification notification, Location userLocation) {
        // Query request info
        String deviceId = BZDevice.getDeviceId(_context);
        String platform = "2";
        String appVersion = BZDevice.getAppVersionString(_context, "%s");
        // Sent as "latitude,longitude" using the default double formatting, e.g. 22.3 and 114.1
        // become "22.3,114.1".
        String gps = userLocation.getLatitude() + "," + userLocation.getLongitude();

        String urlString = AppManager.getInstance(_context).getStringPreferenceForKey("API_CONSTANT_PATH_BZ_REQUEST_LOCATION_NOTIFICATION");

        HttpTask httpTask = new HttpTask();
        httpTask.setUrlString(urlString);
        httpTask.setType(HttpTask.Type.DATA);
        httpTask.setRequestMethod(HttpTask.RequestMethod.POST);
        httpTask.addParameter("notification_id", Integer.toString(notification.getId()));
        httpTask.addParameter("device_id", deviceId);
        httpTask.addParameter("device_platform", platform);
        httpTask.addParameter("app_version", appVersion);
        httpTask.addParameter("gps", gps);
        httpTask.addParameter("type", "alarm");

        NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
            @Override
            public void onHttpTaskStarted(HttpTask httpTask) {
            }

            @Override
            public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
                byte[] responseData = httpResult.getResponseData();
                Log.d(DEBUG_TAG, "responseData: " + new String(responseData));
                RequestLocationNotificationResult result = JSONParser.parseBzRequestLocationNotificationResult(responseData);
                // The success flag and the popup flag are checked independently, so a popup can
                // appear even when no request record was saved.
                if (result.isSuccess()) {
                    // Save local request to database
                    DataManager.getInstance(_context).updateLocationNotificationRequest(result.getRequest());
                }
                if (result.isShowPopup()) {
                    createPopup(notification);
                }
            }

            @Override
            public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
            }
        });
    }

    /**
     * Vibrates for one second, then opens the popup activity. If the notification has an image
     * URL, the activity is opened only after the image has been cached; otherwise it is opened at
     * once.
     */
    private void createPopup(final LocationNotification notification) {
        // Vibrate phone
        Vibrator v = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 1000 milliseconds
        v.vibrate(1000);

        // launch our activity
        Log.d(DEBUG_TAG, "createPopup: " + notification.getImageFile());
        if (!BZUtils.isNullOrEmptyString(notification.getImageFile())) {
            // The image download calls HttpTask.connect synchronously, so it runs in
            // doInBackground; onPostExecute then starts the activity on the main thread whether or
            // not the download succeeded.
            AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The image file string serves both as the download URL and as the input for
                    // the local cache path.
                    String notificationImagePath = AppManager.getInstance(_context).getLocationNotificationImagePath(notification.getImageFile());
                    boolean exist = BZFile.isFileExistInAppDataFolder(_context, notificationImagePath);
                    Log.d(DEBUG_TAG, "exist: " + exist);
                    // An already cached image skips the download entirely.
                    if (!exist) {
                        // Download image
                        HttpTask httpTask = new HttpTask();
                        httpTask.setUrlString(notification.getImageFile());
                        httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
                        HttpResult result = httpTask.connect();
                        byte[] responseData = result.getResponseData();
                        // A null response saves nothing, but the activity is still started
                        // afterwards.
                        if (responseData != null) {
                            // Save to app data folder
                            boolean success = BZFile.saveFileToAppDataFolder(_context, responseData, notificationImagePath);
                            if (!success) {
                                Log.e(DEBUG_TAG, "### Failed to save image to: " + notificationImagePath);
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    Intent newIntent = new Intent();
                    newIntent.setClass(_context, LocationNotificationActivity.class);
                    // NEW_TASK is required when starting an activity from a receiver's Context;
                    // together with CLEAR_TASK, any existing task for the activity is cleared
                    // first.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // Pass notification id to LocationNotification activity
                    newIntent.putExtra("NotificationId", notification.getId());

                    _context.startActivity(newIntent);
                }
            };
            downloadTask.execute();
        } else {
            // Same intent as in onPostExecute; keep both copies in step when changing the flags or
            // extras.
            Intent newIntent = new Intent();
            newIntent.setClass(_context, LocationNotificationActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Pass notification id to LocationNotification activity
            newIntent.putExtra("NotificationId", notification.getId());

            _context.startActivity(newIntent);
        }
    }

    /**
     * Builds a local notification that opens MainActivity on top of its declared parent stack.
     */
    private void createDebugLocalNotification(Context context, int notificationId, String title, String message) {
        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // replaces its extras.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);
        // ARGB light colour, on for 1000 ms and off for 3000 ms.
        builder.setLights(0xFFFF7900, 1000, 3000);
        builder.setSmallIcon(R.drawable.ic_launcher);
        // Vibration pattern: no delay, vibrate for 1000 ms, then no pause.
        builder.setVibrate(new long[] {0, 1000, 0});

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same notificationId replaces the earlier notification.
        notificationManager.notify(notificationId, builder.build());
    }
}
