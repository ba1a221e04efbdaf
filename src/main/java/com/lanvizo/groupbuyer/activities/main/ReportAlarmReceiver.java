/*
 * Reports a stored location to the server each time the alarm broadcast arrives. onReceive saves
 * the context and calls reportUserLocation, which reads the location from AppManager and passes it
 * to submitUserLocation. That method builds a POST HttpTask from device data and the coordinates
 * and hands it to NetworkManager. The server's reply is only logged and changes no state. Nothing
 * is sent when the stored location is null.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;

/**
 * Reports the client location to the server when the alarm fires
 *
 */
public class ReportAlarmReceiver extends BroadcastReceiver {
    private static final String DEBUG_TAG = "ReportAlarmReceiver";  //  Log tag

    public static final int REQUEST_CODE = 90017;

    /**
     * Set at the start of each onReceive; reportUserLocation and submitUserLocation read it, so
     * they only work once onReceive has stored a context.
     */
    private Context _context;

    /**
     * Returns without sending when the location is null, so an absent stored location produces no
     * network traffic at all.
     */
    private void submitUserLocation(Location userLocation) {
        if (userLocation != null) {
            String device_id = BZDevice.getDeviceId(_context);
            String device_platform = "2";
            String app_version = BZDevice.getAppVersionString(_context, "%s");
            String gps = "0.000000,0.000000";
            if (userLocation != null) {
                // Coordinates use Java's default double-to-string conversion joined by a comma,
                // e.g. latitude 25.03 and longitude 121.56 give "25.03,121.56".
                gps = userLocation.getLatitude() + ","
                        + userLocation.getLongitude();
            }

            // The endpoint is whatever string preference is stored under this key, so the target
            // URL can change without code changes.
            String urlString = AppManager.getInstance(_context)
                    .getStringPreferenceForKey(
                            "API_CONSTANT_PATH_BZ_UPDATE_LOCATION");

            HttpTask task = new HttpTask();
            task.setUrlString(urlString);
            task.setType(HttpTask.Type.DATA);
            task.setRequestMethod(HttpTask.RequestMethod.POST);
            task.addParameter("device_id", device_id);
            task.addParameter("device_platform", device_platform);
            task.addParameter("app_version", app_version);
            task.addParameter("gps", gps);
            task.addParameter("pm", "1");
            // The listener only logs; a failed request is neither retried nor reported elsewhere,
            // and the next alarm simply sends a fresh request.
            NetworkManager.getInstance().startHttpTaskImmediately(task,
                    new NetworkManager.SingleRequestListener() {
                        @Override
                        public void onHttpTaskStarted(HttpTask task) {

                        }

                        @Override
                        public void onHttpTaskFinished(HttpTask task,
                                                        HttpResult result) {
                            byte[] response = result.getResponseData();
                            if (response != null) {
                                // The response bytes are decoded with the platform default
                                // charset, only for logging.
                                String jsonString = new String(response);
                                Log.d(DEBUG_TAG, "responseData: " + jsonString);
                            }
                        }

                        @Override
                        public void onHttpTaskFailed(HttpTask task,
                                                      HttpResult result) {
                            byte[] response = result.getResponseData();
                            if (response != null) {
                                String jsonString = new String(response);
                                Log.d(DEBUG_TAG, "### responseData: "
                                        + jsonString);
                            }
                        }
                    });
        }
    }

    /**
     * Report the stored push location to the server
     */
    private void reportUserLocation() {
        AppManager appManager = AppManager.getInstance(_context);
        // Either a Location or null; a null value flows into submitUserLocation, which then skips
        // the request.
        Location pushLocation = appManager.getPmLocation();
        Log.d(DEBUG_TAG, "getLocationPushBaseOnUserLocation: " + pushLocation);

        submitUserLocation(pushLocation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "onReceive: " + intent);
        // Must be assigned before reportUserLocation, which reads it through
        // AppManager.getInstance and BZDevice calls.
        _context = context;
        reportUserLocation();
    }
}
