package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's current position from the newest last-known fix of the enabled providers.
 */
public class CurrentLocation {
    private Context _context;

    public CurrentLocation(Context context) {
        _context = context;
    }

    /**
     * Returns null when no enabled provider has a fix or location access is not granted.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;

        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (bestLocation == null || location.getTime() > bestLocation.getTime())) {
                    bestLocation = location;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        return bestLocation;
    }
}
