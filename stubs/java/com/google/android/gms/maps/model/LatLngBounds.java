// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Widens longitude by plain min and max. Play services extends the shorter way round the
     * antimeridian.
     */
    public LatLngBounds including(LatLng point) {
        return new LatLngBounds(
                new LatLng(Math.min(southwest.latitude, point.latitude),
                        Math.min(southwest.longitude, point.longitude)),
                new LatLng(Math.max(northeast.latitude, point.latitude),
                        Math.max(northeast.longitude, point.longitude)));
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }
}
