// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {

    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final List<Marker> map;
    private boolean infoWindowShown;

    // map: the owning map's marker list, which remove() takes this marker out of.
    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        // Sets a flag only; no window is drawn.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
    }
}
