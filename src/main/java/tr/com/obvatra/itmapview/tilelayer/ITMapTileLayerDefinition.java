/*
 * Tile layer settings parsed by Gson from the server's JSON client config.
 */
package tr.com.obvatra.itmapview.tilelayer;

import java.util.List;

public class ITMapTileLayerDefinition {
    public String baseMap;
    public String mapUrl;
    public ITCoordinateSystem coordSys;
    public List<ITZoomLevel> zoomLevels;
}
