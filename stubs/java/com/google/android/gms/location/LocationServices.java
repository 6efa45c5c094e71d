// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.location;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
