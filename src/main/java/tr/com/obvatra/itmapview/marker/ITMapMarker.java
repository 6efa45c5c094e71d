/*
 * A bitmap pinned to a map location. Its screen offset starts at -1, meaning not yet placed, is
 * set by ITMapmarkerView.initializeMarkers and is shifted by scroll.
 */
package tr.com.obvatra.itmapview.marker;

import android.graphics.Bitmap;

import tr.com.obvatra.itmapview.geometry.ITMapPoint;

public class ITMapMarker {
	
	private ITMapPoint mMapLocation;
	private Bitmap mMarkerBitmap;
	
	public double mTranslateY;
	public double mTranslateX;
	
	public ITMapMarker(ITMapPoint pMapLocation,Bitmap pMarkerBitmap){
		
		mMapLocation = pMapLocation;
		mMarkerBitmap = pMarkerBitmap;
		
		mTranslateX = -1;
		mTranslateY = -1;
		
	}
	
	public double getTranslateX() {
		return mTranslateX;
	}

	public double getTranslateY() {
		return mTranslateY;
	}

	public Bitmap getMarkerBitmap(){
		
		return mMarkerBitmap;
		
	}
	
	/**
	 * Subtracts the drag offset, so a positive pTranslateX moves the marker left by that many
	 * pixels.
	 */
	public void scroll(double pTranslateX, double pTranslateY){
		
		mTranslateX = mTranslateX - pTranslateX;
		mTranslateY = mTranslateY - pTranslateY;
		
	}
	
	public ITMapPoint getMapLocation(){
		
		return mMapLocation;
		
	}

}
