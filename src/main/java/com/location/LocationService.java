/*
 * A started service that, on its first start, asks LocationManager for updates from every enabled
 * provider, with itself as the listener. Each fix is written to the Location preferences and sent
 * as a local broadcast. getSavedLocation rebuilds the last written fix from those preferences for
 * callers that don't wait for a broadcast, and onDestroy removes the updates.
 */
package com.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Follows the device's location on every enabled provider. Each new location is saved for
 * getSavedLocation and sent as the local broadcast com.location.location_changed (extra
 * "location").
 */
public class LocationService extends Service implements LocationListener {
    private static final String TAG = "LocationService";
    private static final String PREFERENCES = "Location";

    private LocationManager locationManager;

    /**
     * Returns null until a fix has been saved. Latitude and longitude are kept as Double.toString
     * strings, which parseDouble reads back exactly: "12.5" gives 12.5.
     */
    public static Location getSavedLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!prefs.contains("latitude")) {
            return null;
        }
        Location location = new Location(prefs.getString("provider", null));
        location.setLatitude(Double.parseDouble(prefs.getString("latitude", "0")));
        location.setLongitude(Double.parseDouble(prefs.getString("longitude", "0")));
        location.setTime(prefs.getLong("time", 0));
        return location;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check makes repeated startService calls register only once; after a
        // SecurityException the manager is still set, so later starts don't retry.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                for (String provider : locationManager.getProviders(true)) {
                    // At most one update per 10000 ms and per 10 m moved, for each provider.
                    locationManager.requestLocationUpdates(provider, 10000, 10, this);
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission", e);
            }
        }
        // Sticky: a killed service is restarted with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // All four keys go in one edit, so they are stored together.
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putString("provider", location.getProvider())
                .putString("latitude", Double.toString(location.getLatitude()))
                .putString("longitude", Double.toString(location.getLongitude()))
                .putLong("time", location.getTime())
                .apply();
        Intent intent = new Intent("com.location.location_changed");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service can be started but not bound.
        return null;
    }
}
