/** Stand-in for Google Play services' location API: hands on to Android's LocationManager. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
