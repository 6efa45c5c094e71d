// Stand-in for Google Play services (a host program on the device; its map renderer and location service can't run here).
package com.google.android.gms.maps.model;

import java.util.List;

public class TileOverlay {

    private final List<TileOverlay> map;

    // map: the owning map's overlay list, which remove() takes this overlay out of.
    public TileOverlay(List<TileOverlay> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
