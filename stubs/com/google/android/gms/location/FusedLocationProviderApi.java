// Stand-in for Play services location's FusedLocationProviderApi: the newest last known location of the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Returns the most recent of the last known locations of the enabled providers, or null when none has one.
     * The caller must hold a location permission.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation(GoogleApiClient client) {
        // Works whether or not the client is connected, unlike Play services, which throws
        // IllegalStateException before connection.
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
