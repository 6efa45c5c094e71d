/*
 * An extent given by its bottom-left (minimum) and upper-right (maximum) corners; ITMapTheme reads
 * the public corner fields directly to build bbox values and margins.
 */
package tr.com.obvatra.itmapview.geometry;

public class ITMapRectangle extends ITMapGeometry{

	public ITMapPoint upperRight;
	public ITMapPoint bottomLeft;
	
	public ITMapRectangle(ITMapPoint pBottomLeft, ITMapPoint pUpperRight, int pSRID) {
		
		super(pSRID);
		upperRight = pUpperRight;
		bottomLeft = pBottomLeft;
		
	}

	@Override
	public ITMapPoint getCenterPoint() {

		return null;
		
	}

	@Override
	public double getPointX() {

		return 0;
		
	}

	@Override
	public double getPointY() {

		return 0;
		
	}

	@Override
	public ITMapRectangle transformGeometry(int pTargetSRID) {

		return null;
		
	}
	
}
