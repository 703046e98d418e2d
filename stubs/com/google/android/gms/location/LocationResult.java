/** Stand-in for Google Play services' location API: hands on to Android's LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

/** One fix from LocationManager, so it is also the newest of its batch. */
public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
