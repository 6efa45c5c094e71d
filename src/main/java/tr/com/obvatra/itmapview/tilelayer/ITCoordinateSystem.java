/*
 * Holds the map's coordinate extent and its SRID, as read from the JSON layer definition.
 */
package tr.com.obvatra.itmapview.tilelayer;

public class ITCoordinateSystem {
    public double maxX;
    public double maxY;
    public double minX;
    public double minY;
    public int srid;
}
