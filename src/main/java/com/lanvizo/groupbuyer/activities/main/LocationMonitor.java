/*
 * Keeps one Google Play services LocationClient per process. Once connected, it receives
 * high-accuracy location updates, hands each one to the registered callbacks and saves it through
 * AppManager. It also maintains a geofence set: four default 350 m fences placed 0.5 km north,
 * east, south and west of the user, plus up to six notification-shop fences within 2 km, all
 * delivered to GeofenceTransitionsIntentService. Replacing the set takes two phases:
 * updateMonitorRegions removes every fence tied to the shared PendingIntent and records a pending
 * action, and the removal callback then runs proceedPendingAction to add the new set or
 * disconnect. _serviceInProgress and _pendingAction carry the state between those two phases.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.NotificationShop;
import com.lanvizo.groupbuyer.activities.database.NotificationShopGeofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationMonitor implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {
    private static final String DEBUG_TAG = "LocationMonitor";
    /**
     * Updates arrive about every 5 minutes, never more often than once a minute, and only after a
     * move of at least 10 m.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 5 * 60 * 1000;
    private static final long LOCATION_UPDATE_FASTEST_INTERVAL = 1 * 60 * 1000;
    private static final long LOCATION_UPDATE_SMALLEST_DISPLACEMENT_M = 10;
    /**
     * These names double as the request ids of the four fallback fences and are the strings that
     * isDefaultGeofence compares against.
     */
    private static final String[] GEOFENCE_DEFAULT_REGIONS = { "North", "East", "South", "West" };
    private static final float GEOFENCE_DEFAULT_DISTANCE_KM = 0.5f;
    private static final float GEOFENCE_DEFAULT_RADIUS_M = 350;
    private static final float GEOFENCE_MONITOR_RADIUS_KM = 2.0f;
    /**
     * Total fence budget: 10 minus the 4 defaults leaves 6 notification fences.
     */
    private static final int GEOFENCE_MONITOR_COUNT = 10;
    /**
     * One hour; fences lapse unless a later update adds them again.
     */
    private static final long GEOFENCE_DEAULT_EXPIRATION_TIME = 60 * 60 * 1000;

    public static final String INTENT_LOCATION_UPDATED = "intentLocationUpdated";

    /**
     * Records what to do once an asynchronous geofence removal reports back.
     */
    public enum PendingAction {
        UNDEFINED,
        UPDATE_GEOFENCES,
        DISCONNECT,
    }

    public interface LocationMonitorCallback {
        void onLocationChanged(Location location);
        void onClientDisconnected();
    }

    /**
     * Created lazily by getInstance; the Context from the first call is kept and later contexts
     * are ignored.
     */
    private static LocationMonitor _locationMonitor;
    private Context _context;
    private LocationClient _locationClient;
    private Location _userLocation;
    private PendingIntent _geofenceRequestIntent;
    /**
     * Starts at -1 and is passed to the DataManager query so that one notification can be left
     * out; the no-argument updateMonitorRegions reuses the last value.
     */
    private int _excludedNotificationId;
    /**
     * Set whenever a removal or an add is issued; cleared in proceedPendingAction and when the
     * client is disconnected. While it
     * is set, updateMonitorRegions returns without doing anything.
     */
    private boolean _serviceInProgress;
    private PendingAction _pendingAction;
    private List<LocationMonitorCallback> _callbackList;

    private LocationMonitor(Context context) {
        Log.d(DEBUG_TAG, "Init");
        _context = context;
        _serviceInProgress = false;
        _pendingAction = PendingAction.UNDEFINED;
        _excludedNotificationId = -1;
        _callbackList = new ArrayList<LocationMonitorCallback>();
    }

    /**
     * Only logs; the singleton and its client stay in place.
     */
    public void releaseInstance() {
        Log.d(DEBUG_TAG, "Release");
    }

    public static LocationMonitor getInstance(Context context) {
        if (_locationMonitor != null ) {
            return _locationMonitor;
        } else {
            _locationMonitor = new LocationMonitor(context);
            return _locationMonitor;
        }
    }

    /**
     * Case-insensitive match against the four region names, e.g. "north" gives true and "12" gives
     * false.
     */
    public static boolean isDefaultGeofence(String requestId) {
        boolean result = false;
        for (String region:GEOFENCE_DEFAULT_REGIONS) {
            if (requestId.equalsIgnoreCase(region)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Location getUserLocation() {
        return _userLocation;
    }

    public void setUserLocation(Location userLocation) {
        _userLocation = userLocation;
    }

    public void addCallback(LocationMonitorCallback callback) {
        _callbackList.add(callback);
    }

    public void removeCallback(LocationMonitorCallback callback) {
        _callbackList.remove(callback);
    }


    /**
     * Prefers the connected client's last fix and caches it; otherwise it returns the cached
     * value, which is null until the first fix or setUserLocation call.
     */
    public Location getLastKnownLocation() {
        if (_locationClient != null && _locationClient.isConnected()) {
            if (_locationClient.getLastLocation() != null) {
                // Use last location first
                _userLocation = _locationClient.getLastLocation();
            }
        }
        return _userLocation;
    }

    public boolean isGooglePlayServicesAvailable() {
        boolean result;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(DEBUG_TAG, "isGooglePlayServicesAvailable: Services available!");
            result = true;
        } else {
            Log.d(DEBUG_TAG, "isGooglePlayServicesAvailable: ### Services unavailable! (" + resultCode + ")");
            result = false;
        }
        return result;
    }

    /**
     * Does nothing when Play services is unavailable. The connection result arrives later in
     * onConnected or onConnectionFailed.
     */
    public void startMonitoringLocationChange() {
        // Check if location services is available
        if (isGooglePlayServicesAvailable()) {
            // disconnectLocationClient nulls the field, so a restart after a disconnect builds a
            // fresh client.
            if (_locationClient == null) {
                _locationClient = new LocationClient(_context, this, this);
            }
            _locationClient.connect();
        }
    }

    public void stopMonitoringLocationChange() {
        disconnectLocationClient();
    }

    public void updateMonitorRegions() {
        updateMonitorRegions(_excludedNotificationId);
    }

    public void updateMonitorRegions(int excludedNotificationId) {
        // Returns silently when there is no connected client or when a removal is still pending.
        if (!isGooglePlayServicesAvailable() || _locationClient == null || !_locationClient.isConnected() || _serviceInProgress) {
            return;
        }
        Log.d(DEBUG_TAG, "updateMonitorRegions");
        // Created once and reused, so each removal targets the same PendingIntent that earlier
        // adds registered.
        if (_geofenceRequestIntent == null) {
            Intent intent = new Intent(_context, GeofenceTransitionsIntentService.class);
            _geofenceRequestIntent = PendingIntent.getService(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Log.d(DEBUG_TAG, "_geofenceRequestIntent: " + _geofenceRequestIntent);

        // Need to remove all existing geofences first and then request to monitor new regions
        stopMonitorRegions(PendingAction.UPDATE_GEOFENCES);

        // Save the notification id required to be excluded in the updated region
        _excludedNotificationId = excludedNotificationId;
    }

    /**
     * Removes every fence registered with the shared PendingIntent and records what to do next. If
     * the intent or the client does not exist yet, nothing is removed and the action is dropped,
     * so a DISCONNECT passed here then leaves the client connected.
     */
    public void stopMonitorRegions(PendingAction pendingAction) {
        if (_geofenceRequestIntent != null && _locationClient != null) {
            // Remove all geofences
            _locationClient.removeGeofences(_geofenceRequestIntent, this);
            _serviceInProgress = true;
            _pendingAction = pendingAction;
        }
    }

    /**
     * Requires _userLocation to be non-null, because it is dereferenced at once. A fix of exactly
     * (0,0) is treated as no fix and adds nothing.
     */
    public void selectAndFilterMonitorRegions() {
        Log.d(DEBUG_TAG, "selectAndFilterMonitorRegions");
        // Use User original position to build the monitor region candidate
        double latitude = _userLocation.getLatitude();
        double longitude = _userLocation.getLongitude();

        if (latitude == 0 && longitude == 0) {
            return;
        }

        ArrayList<Geofence> geofenceList = new ArrayList<Geofence>();

        // Create default fall back geofences (0.5KM away from original position in North, East, South, West)
        float bearing = 0;
        // Bearings 0, 90, 180 and 270 line up with the order North, East, South, West in
        // GEOFENCE_DEFAULT_REGIONS.
        for (int i = 0; i < GEOFENCE_DEFAULT_REGIONS.length; i++) {
            Location location = coordinateAtDistanceAndBearingFromLocation(latitude, longitude, GEOFENCE_DEFAULT_DISTANCE_KM, bearing);
            Geofence geofence = createGeofence(GEOFENCE_DEFAULT_REGIONS[i], location.getLatitude(), location.getLongitude(), GEOFENCE_DEFAULT_RADIUS_M);
            geofenceList.add(geofence);

            bearing += 90;
        }

        // Create Location Notification geofences
        int count = GEOFENCE_MONITOR_COUNT - GEOFENCE_DEFAULT_REGIONS.length;
        List<NotificationShopGeofence> geofenceInfoList = DataManager.getInstance(_context).getNotificationGeofenceByCoordinateAndRadius(latitude, longitude, GEOFENCE_MONITOR_RADIUS_KM, _excludedNotificationId, count);
        for (NotificationShopGeofence geofenceInfo:geofenceInfoList) {
            NotificationShop shop = geofenceInfo.getShop();
            // The request id is the notification id as a string, which keeps it apart from the
            // default names; the shop's own radius is used unchanged.
            Geofence geofence = createGeofence(Integer.toString(geofenceInfo.getNotificationId()), shop.getLatitude(), shop.getLongitude(), shop.getRadius());
            geofenceList.add(geofence);
        }

        // Registered with the same PendingIntent so that the next removal clears these fences too.
        _locationClient.addGeofences(geofenceList, _geofenceRequestIntent, this);
        _serviceInProgress = true;
    }

    // ******************************************************************
    // Implementation of GooglePlayServicesClient.ConnectionCallbacks
    // ******************************************************************
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(DEBUG_TAG, "onConnected");
        // Only starts location updates; geofences are rebuilt when a callback calls
        // updateMonitorRegions after a fix arrives.
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(priority);
        locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
        locationRequest.setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL);
        locationRequest.setSmallestDisplacement(LOCATION_UPDATE_SMALLEST_DISPLACEMENT_M);
        _locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {
        Log.d(DEBUG_TAG, "onDisconnected");
        // Drops the client entirely; unlike a connection failure, the callbacks are not notified
        // here.
        disconnectLocationClient();
    }


    // ******************************************************************
    // Implementation of GooglePlayServicesClient.OnConnectionFailedListener
    // ******************************************************************
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(DEBUG_TAG, "onConnectionFailed");
        disconnectLocationClient();
        // A copy is iterated so that callbacks can unregister themselves during the loop.
        for (LocationMonitorCallback callback : new ArrayList<LocationMonitorCallback>(_callbackList)) {
            if (callback != null) {
                callback.onClientDisconnected();
            }
        }
    }

    // ******************************************************************
    // Implementation of LocationListener
    // ******************************************************************
    @Override
    public void onLocationChanged(Location location) {
        Log.d(DEBUG_TAG, "onLocationChanged: {" + location.getLatitude() + "," + location.getLongitude() + "} / old: " + _userLocation);
        // Replace current user location
        setUserLocation(location);

        // A copy is iterated, because a callback may remove itself (the nearby deals do).
        for (LocationMonitorCallback callback : new ArrayList<LocationMonitorCallback>(_callbackList)) {
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }

        // The location is saved only after every callback has run.
        AppManager.getInstance(_context).saveUserLocation(location);
    }

    // ******************************************************************
    // Implementation of OnAddGeofencesResultListener
    // ******************************************************************
    @Override
    public void onAddGeofencesResult(int statusCode, String[] requestIds) {
        // The add result is only logged; its status code is not checked and no state is changed.
        Log.d(DEBUG_TAG, "onAddGeofencesResult: " + statusCode + " / " + Arrays.toString(requestIds));
    }

    // ******************************************************************
    // Implementation of OnRemoveGeofencesResultListener
    // ******************************************************************
    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent requestIntent) {
        Log.d(DEBUG_TAG, "onRemoveGeofencesByPendingIntentResult: " + statusCode);
        // Both removal callbacks continue with the pending action regardless of statusCode.
        proceedPendingAction();
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] requestIds) {
        Log.d(DEBUG_TAG, "onRemoveGeofencesByRequestIdsResult: " + statusCode + " / " + Arrays.toString(requestIds));
        proceedPendingAction();
    }


    /**
     * Unregisters this object's callbacks before disconnecting, so the discarded client no longer
     * reports here, then resets the in-progress state.
     */
    private void disconnectLocationClient() {
        Log.d(DEBUG_TAG, "disconnectLocationClient");
        if (_locationClient != null) {
            _locationClient.unregisterConnectionCallbacks(this);
            _locationClient.unregisterConnectionFailedListener(this);
            if (_locationClient.isConnected() || _locationClient.isConnecting()) {
                _locationClient.disconnect();
            }
            _locationClient = null;
        }
        _serviceInProgress = false;
        _pendingAction = PendingAction.UNDEFINED;
    }

    private void proceedPendingAction() {
        switch (_pendingAction) {
            case UNDEFINED:
                break;

            case UPDATE_GEOFENCES:
                selectAndFilterMonitorRegions();
                break;

            case DISCONNECT:
                disconnectLocationClient();
                break;

            default:
                Log.d(DEBUG_TAG, "proceedPendingAction: ### Unknown pending action");
                break;
        }
        // Reset after the action runs, so the true value that selectAndFilterMonitorRegions sets
        // is cleared at once.
        _serviceInProgress = false;
        _pendingAction = PendingAction.UNDEFINED;
    }

    private Geofence createGeofence(String requestId, double latitude, double longitude, float radius) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(requestId);
        builder.setCircularRegion(latitude, longitude, radius);
        // Both entering and leaving a fence trigger the service.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setExpirationDuration(GEOFENCE_DEAULT_EXPIRATION_TIME);
        return builder.build();
    }

    /**
     * Destination point on a sphere: the angular distance d is distKM / EARTH_RADIUS_KM, and the
     * bearing is in degrees clockwise from north. Example: bearing 0 makes the atan2 numerator 0,
     * so only the latitude changes; at the equator with bearing 90 the latitude stays 0. The
     * longitude is not wrapped into -180..180.
     */
    private Location coordinateAtDistanceAndBearingFromLocation(double oldLatitude, double oldLongitude, float distKM, float degree) {
        double latRad = Math.asin(Math.sin(Math.PI * oldLatitude / 180D) * Math.cos(distKM / AppSetting.EARTH_RADIUS_KM) + Math.cos(Math.PI * oldLatitude / 180D) * Math.sin(distKM / AppSetting.EARTH_RADIUS_KM) * Math.cos(degree * Math.PI / 180D));
        double lngRad = (Math.PI * oldLongitude / 180D) + Math.atan2(Math.sin(degree * Math.PI / 180D ) * Math.sin(distKM / AppSetting.EARTH_RADIUS_KM) * Math.cos(Math.PI * oldLatitude / 180D), Math.cos(distKM / AppSetting.EARTH_RADIUS_KM ) - Math.sin(Math.PI * oldLatitude / 180D) * Math.sin(latRad));
        Location location = new Location("LocationMonitor");
        location.setLatitude(Math.toDegrees(latRad));
        location.setLongitude(Math.toDegrees(lngRad));
        return location;
    }
}
