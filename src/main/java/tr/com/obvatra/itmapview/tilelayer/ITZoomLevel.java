/*
 * Gives the tile size of one zoom level in pixels and in map units, plus its scale.
 */
package tr.com.obvatra.itmapview.tilelayer;

public class ITZoomLevel {
    public int tileImageWidth;
    public int tileImageHeight;
    public double tileWidth;
    public double tileHeight;
    public double scale;
    public int zoomLevel;
}
