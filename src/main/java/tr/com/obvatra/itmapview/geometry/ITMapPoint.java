/*
 * A point whose coordinates are fixed at construction. transformGeometry returns the point itself
 * for the same SRID, converts between 8307 and 3857 through the base class, and returns null for
 * any other pair.
 */
package tr.com.obvatra.itmapview.geometry;

public class ITMapPoint extends ITMapGeometry {
	
	private double pointX;
	private double pointY;
	
	public ITMapPoint(double pX, double pY, int pSRID){
		
		super(pSRID);
		pointX = pX;
		pointY = pY;
		
	}
	
	@Override
	public double getPointX(){
		
		return pointX;
		
	}
	
	@Override
	public double getPointY(){
		
		return pointY;
		
	}
	
	@Override
	public ITMapPoint getCenterPoint(){
		
		// A point is its own centre, so no new object is made.
		return this;
		
	}
	
	@Override
	public ITMapPoint transformGeometry(int pTargetSRID){
		
		if(srid == pTargetSRID){
			
			return this;
			
		} else if (srid == 8307 && pTargetSRID == 3857) {
			
			return convertFromWGS84to3857(this);
			
		}else if (srid == 3857 && pTargetSRID == 8307){
			
			return convertFrom3857toWGS84(this);
			
		}
		
		return null;
		
	}
	
}
