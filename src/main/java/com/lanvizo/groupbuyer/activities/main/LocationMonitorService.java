/*
 * Started service that checks both location permissions. When both are granted, it registers
 * itself with the LocationMonitor singleton and starts location updates; when any is missing, it
 * opens GrantPermissionActivity with the missing ones and stops itself. Each location update then
 * triggers a geofence refresh. On destroy it asks the monitor to remove the geofences and
 * disconnect, then unregisters.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.lanvizo.groupbuyer.activities.GrantPermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationMonitorService extends Service implements LocationMonitor.LocationMonitorCallback {
    private static final String DEBUG_TAG = "LocationMonitorService";
    private LocationMonitor _locationMonitor;
    private AppManager appManager;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(DEBUG_TAG, "onStartCommand");
        
        appManager = AppManager.getInstance(getApplicationContext());
        
        // The singleton keeps whichever Context first reached getInstance, which may not be this
        // service.
        _locationMonitor = LocationMonitor.getInstance(this);
        List<String> reqList = new ArrayList<String>();
        
        if (!appManager.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.i(this.getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION has not permission");
            reqList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!appManager.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(this.getClass().getName(), "PERMISSION_ACCESS_FINE_LOCATION has not permission");
            reqList.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        
        // NEW_TASK is needed to start an activity from a service; the missing permissions go in
        // "permission" with request code 1.
        if(reqList.size() > 0) {
            try {
                Intent in = new Intent(getApplicationContext(), GrantPermissionActivity.class);
                in.putExtra("permission", reqList.toArray(new String[reqList.size()]));
                in.putExtra("reqcode", 1);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                // Location monitoring is not started on this path.
                stopSelf();
            } catch (Exception e) {
                Log.i(this.getClass().getName(), "Error:");
                e.printStackTrace();
                stopSelf();
            }
        } else {
            _locationMonitor.addCallback(this);
            _locationMonitor.startMonitoringLocationChange();
        }
        // The default return value makes the service sticky, so the system may restart it after
        // killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override 
    public void onDestroy() {
        // The disconnect runs only after the geofence removal reports back, and only when
        // geofences were set up at some point.
        _locationMonitor.stopMonitorRegions(LocationMonitor.PendingAction.DISCONNECT);
        _locationMonitor.removeCallback(this);
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    // ******************************************************************
    // Implementation of LocationMonitor.LocationMonitorCallback
    // ******************************************************************
    @Override
    public void onLocationChanged(Location location) {
        // Every location update rebuilds the geofences around the new position, unless a previous
        // rebuild is still pending.
        _locationMonitor.updateMonitorRegions();
    }

    @Override
    public void onClientDisconnected() {

    }
}
