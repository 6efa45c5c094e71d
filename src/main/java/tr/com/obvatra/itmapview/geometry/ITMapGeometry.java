/*
 * Holds the SRID shared by point and rectangle geometries and supplies the two projections between
 * WGS84 (8307) and Web Mercator (3857) that subclasses call from transformGeometry.
 */
package tr.com.obvatra.itmapview.geometry;

/** Base class for map geometries with a spatial reference id. */
public abstract class ITMapGeometry {
	
	
	protected int srid;
	
	public ITMapGeometry(int pSRID){
		
		srid = pSRID;
		
	}
	
	public int getSRID(){
		
		return srid;
		
	}
	
	// Projects a WGS84 (8307) point to Web Mercator (3857).
	protected ITMapPoint convertFromWGS84to3857(ITMapPoint pWGS84Point){
		
		double earthRadius = 6378137.0;
		// Longitude in degrees becomes radians times the radius, so 180 gives about 20037508.34
		// metres.
		double x = earthRadius * (pWGS84Point.getPointX() * (Math.PI / 180.0));
		double latRad = pWGS84Point.getPointY() * (Math.PI / 180.0); 
		// Spherical Mercator northing: latitude 0 gives 0, and the value grows without bound as
		// latitude nears ±90.
		double y = earthRadius / 2 * Math.log((1.0 + Math.sin(latRad)) / (1.0 - Math.sin(latRad)));
		return new ITMapPoint(x, y, 3857);
		
	}
	
	// Converts a Web Mercator (3857) point back to WGS84 (8307).
	protected ITMapPoint convertFrom3857toWGS84(ITMapPoint pWebMercatorPoint){
		
		double x = pWebMercatorPoint.getPointX();
		
		double y = pWebMercatorPoint.getPointY();
		
		double earthRadius = 6378137.0;
		
		double rad2Deg = 180 / Math.PI;
		
		x = (x / earthRadius) * rad2Deg;
		
		// Wraps longitude into [-180, 180): 190 gives 190 - floor(370/360)*360 = -170.
		x = x - Math.floor((x + 180) / 360) * 360;
		
		y = Math.PI / 2 - 2 * Math.atan(Math.exp(-1 * y / earthRadius));
		
		y = y * rad2Deg;
		
		return new ITMapPoint(x, y, 8307);
		
	}
	
	public abstract double getPointX();
	
	public abstract double getPointY();
	
	public abstract ITMapPoint getCenterPoint();
	
	public abstract ITMapGeometry transformGeometry(int pTargetSRID);
	
}
