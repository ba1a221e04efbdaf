// Stand-in for Google Play services' LocationClient: hands on to Android's own LocationManager
// (last known fix, location updates, proximity alerts for geofences).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    /**
     * This stub reports only these two statuses, while Play services also has codes for cases such
     * as too many geofences or the geofence service being unavailable.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ERROR = 1;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private final LocationManager _locationManager;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> _updateListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private ConnectionCallbacks _connectionCallbacks;
    private OnConnectionFailedListener _connectionFailedListener;
    private boolean _connecting;
    private boolean _connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        _connectionCallbacks = connectionCallbacks;
        _connectionFailedListener = connectionFailedListener;
    }

    /** The result arrives later on the main looper, as onConnected or onConnectionFailed. */
    public void connect() {
        if (_connected || _connecting) {
            return;
        }
        _connecting = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_connecting) {
                    return;
                }
                _connecting = false;
                if (_locationManager == null) {
                    if (_connectionFailedListener != null) {
                        _connectionFailedListener.onConnectionFailed(new ConnectionResult());
                    }
                    return;
                }
                _connected = true;
                if (_connectionCallbacks != null) {
                    _connectionCallbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        _connecting = false;
        _connected = false;
        for (android.location.LocationListener listener : _updateListeners.values()) {
            _locationManager.removeUpdates(listener);
        }
        _updateListeners.clear();
    }

    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnecting() {
        return _connecting;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (_connectionCallbacks == callbacks) {
            _connectionCallbacks = null;
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        if (_connectionFailedListener == listener) {
            _connectionFailedListener = null;
        }
    }

    /** The newer of the GPS and network providers' last fixes, or null. */
    public Location getLastLocation() {
        // This stub does not check the connection, while Play services throws
        // IllegalStateException from this call, requestLocationUpdates and the geofence calls when
        // the client is not connected.
        Location best = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                Location location = _locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // Provider not allowed or not present: no fix from it.
            }
        }
        return best;
    }

    /** Network updates always; GPS too for PRIORITY_HIGH_ACCURACY. Only enabled providers. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = _updateListeners.get(listener);
        if (forwarder == null) {
            forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            _updateListeners.put(listener, forwarder);
        }
        // This stub uses only the priority, interval and smallest displacement, while the Play
        // services fused provider also applies settings such as the fastest interval and the
        // expiration.
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
        for (String provider : providers) {
            try {
                if (_locationManager.isProviderEnabled(provider)) {
                    _locationManager.requestLocationUpdates(provider, request.interval,
                            request.smallestDisplacement, forwarder, Looper.getMainLooper());
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // Provider not allowed or not present: no updates from it.
            }
        }
    }

    /** One proximity alert per geofence, all firing the given intent; result reported later. */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
                             final OnAddGeofencesResultListener listener) {
        final String[] requestIds = new String[geofences.size()];
        int status = STATUS_SUCCESS;
        for (int i = 0; i < requestIds.length; i++) {
            Geofence geofence = geofences.get(i);
            requestIds[i] = geofence.requestId;
            try {
                _locationManager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius,
                        geofence.expirationDuration, pendingIntent);
            } catch (SecurityException | IllegalArgumentException e) {
                status = STATUS_ERROR;
            }
        }
        final int statusCode = status;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAddGeofencesResult(statusCode, requestIds);
                }
            }
        });
    }

    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        int status = STATUS_SUCCESS;
        try {
            _locationManager.removeProximityAlert(pendingIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            status = STATUS_ERROR;
        }
        final int statusCode = status;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRemoveGeofencesByPendingIntentResult(statusCode, pendingIntent);
                }
            }
        });
    }
}
