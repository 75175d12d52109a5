/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices: hands out a
 * FusedLocationProviderClient stand-in that is served by Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
