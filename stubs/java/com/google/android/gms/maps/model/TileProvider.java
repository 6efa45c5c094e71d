// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.maps.model;

// The stand-in renders no tiles, so nothing is asked of a provider.
public interface TileProvider {
}
