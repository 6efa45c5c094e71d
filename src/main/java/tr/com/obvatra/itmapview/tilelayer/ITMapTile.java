/*
 * Describes one map tile: its screen frame, its position in the tile server's grid and in the
 * local tile array, and the URL its image is fetched from. The constructor and replaceWithFrame
 * build the same gettile request from mapUrl, zoom level, base map and server index, so mapUrl has
 * to end where a path can follow. replaceWithFrame reuses a tile object for a new position.
 */
package tr.com.obvatra.itmapview.tilelayer;

import android.graphics.Point;
import android.graphics.RectF;

public class ITMapTile {
    public RectF frame;
    public Point mapTileServerIndex;
    public Point mapTileArrayIndex;
    /**
     * Holds the view that shows this tile; ITMapView stores an ImageView here and casts it back
     * when updating.
     */
    public Object tileImageView;
    public boolean isZoomChanged;
    public boolean hasTileImageChanged;
    public String mapUrl;
    public String baseMap;
    public String tileImageUrl;
    public int zoomLevel;
    public long timeStamp;

    public ITMapTile(RectF frame, Point mapTileServerIndex, Point mapTileArrayIndex, String mapUrl, int zoomLevel, String baseMap) {
        this.frame = frame;
        this.mapTileServerIndex = mapTileServerIndex;
        this.mapTileArrayIndex = mapTileArrayIndex;
        this.mapUrl = mapUrl;
        this.zoomLevel = zoomLevel;
        this.baseMap = baseMap;
        hasTileImageChanged = false;
        refreshTimeStamp();
        tileImageUrl = mapUrl + "mcserver?request=gettile&format=PNG&zoomlevel=" + zoomLevel + "&mapcache=" + baseMap + "&mx=" + mapTileServerIndex.x + "&my=" + mapTileServerIndex.y;
    }

    public void refreshTimeStamp() {
        timeStamp = System.currentTimeMillis();
    }

    public void replaceWithFrame(RectF frame, Point mapTileServerIndex) {
        this.frame = frame;
        this.mapTileServerIndex = mapTileServerIndex;
        this.tileImageUrl = mapUrl + "mcserver?request=gettile&format=PNG&zoomlevel=" + zoomLevel + "&mapcache=" + baseMap + "&mx=" + mapTileServerIndex.x + "&my=" + mapTileServerIndex.y;
        timeStamp = System.currentTimeMillis();
        // Setting the flag tells the view's update pass that the image must be fetched again for
        // the new URL.
        hasTileImageChanged = true;
    }
}
