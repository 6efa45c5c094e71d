// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    // Centre and largest zoom showing the bounds in Web Mercator, where the world is
    // 256 * 2^zoom pixels wide.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double west = bounds.southwest.longitude;
        // A bounds crossing the antimeridian, with east below west, gives a negative span and a
        // NaN zoom here; Play services handles such bounds.
        double east = bounds.northeast.longitude;
        LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh((south + north) / 2))),
                (west + east) / 2);
        double zoom = Math.min(fitZoom(width - 2 * padding, (east - west) / 360),
                fitZoom(height - 2 * padding, (north - south) / (2 * Math.PI)));
        return new CameraUpdate(new CameraPosition(target, (float) Math.min(zoom, MAX_ZOOM)));
    }

    // Mercator y in radians: the world runs from -pi to pi.
    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    // Zoom at which a span of worldFraction of the world takes the given pixels.
    private static double fitZoom(int pixels, double worldFraction) {
        if (worldFraction == 0) {
            return MAX_ZOOM;
        }
        return Math.log(pixels / (256 * worldFraction)) / Math.log(2);
    }
}
