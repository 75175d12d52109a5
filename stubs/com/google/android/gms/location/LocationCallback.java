/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: receives
 * the locations the FusedLocationProviderClient stand-in gets from Android's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
