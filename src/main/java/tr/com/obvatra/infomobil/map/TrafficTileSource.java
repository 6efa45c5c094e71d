package tr.com.obvatra.infomobil.map;

/**
 * Traffic tile source of the vehicle map; only declared as a field type.
 */
public class TrafficTileSource {
}
