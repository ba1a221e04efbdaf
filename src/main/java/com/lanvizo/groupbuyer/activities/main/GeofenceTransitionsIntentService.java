package com.lanvizo.groupbuyer.activities.main;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanvizo.groupbuyer.activities.LocationNotificationActivity;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.LocationNotification;
import com.lanvizo.groupbuyer.activities.database.NotificationShop;
import com.lanvizo.groupbuyer.activities.database.NotificationShopGeofence;
import com.lanvizo.groupbuyer.activities.database.User;

import java.util.List;

/**
 * Started through LocationMonitor's pending intent when the user enters or leaves one of the
 * monitored regions. The user has moved, so the regions are rebuilt around the new position. If
 * the user is now inside the region of a notification shop whose notification was not requested
 * today and whose gender and age group match, as LocationAlarmReceiver checks, its notice is shown
 * and that notification is left out of the rebuilt regions.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    private static final String DEBUG_TAG = "GeofenceTransitionsIntentService";
    /**
     * The distance within which LocationMonitor picks the notification regions it monitors.
     */
    private static final float GEOFENCE_MONITOR_RADIUS_KM = 2.0f;

    public GeofenceTransitionsIntentService() {
        super(DEBUG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(DEBUG_TAG, "onHandleIntent: " + intent);
        final LocationMonitor locationMonitor = LocationMonitor.getInstance(getApplicationContext());
        Location location = locationMonitor.getLastKnownLocation();
        if (location == null) {
            return;
        }

        // Nearest first; the first shop whose radius (in metres) holds the user is the one entered.
        int notificationId = -1;
        DataManager dataManager = DataManager.getInstance(this);
        List<NotificationShopGeofence> geofences = dataManager.getNotificationGeofenceByCoordinateAndRadius(location.getLatitude(), location.getLongitude(), GEOFENCE_MONITOR_RADIUS_KM, -1, 0);
        for (NotificationShopGeofence geofence : geofences) {
            NotificationShop shop = geofence.getShop();
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), shop.getLatitude(), shop.getLongitude(), distance);
            if (distance[0] <= shop.getRadius()) {
                notificationId = geofence.getNotificationId();
                break;
            }
        }

        int shownNotificationId = -1;
        if (notificationId != -1 && !dataManager.isLocationNotificationRequestedToady(notificationId)) {
            LocationNotification notification = dataManager.getLocationNotificationById(notificationId);
            User user = AppManager.getInstance(this).getLoggedInUser();
            if ((notification.getGender() == 0 || (user != null && user.getGender() == notification.getGender())) && (notification.getAgeGroup() == 0 || (user != null && user.getAgeGroup() == notification.getAgeGroup()))) {
                Intent newIntent = new Intent(this, LocationNotificationActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newIntent.putExtra(LocationNotificationActivity.KEY_NOTIFICATION_ID, notificationId);
                startActivity(newIntent);
                shownNotificationId = notificationId;
            }
        }

        // The monitor and its client run on the main thread.
        final int excludedNotificationId = shownNotificationId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (excludedNotificationId != -1) {
                    locationMonitor.updateMonitorRegions(excludedNotificationId);
                } else {
                    locationMonitor.updateMonitorRegions();
                }
            }
        });
    }
}
