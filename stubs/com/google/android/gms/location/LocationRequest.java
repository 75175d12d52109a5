/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: holds the
 * requested priority. The FusedLocationProviderClient stand-in serves every request from the GPS
 * provider, the provider high accuracy stands for.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int mPriority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
