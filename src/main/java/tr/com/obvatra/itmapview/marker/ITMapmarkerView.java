/*
 * Overlay view that draws marker bitmaps at their screen offsets. initializeMarkers converts each
 * marker's map location to view pixels through the projection; until it runs, markers keep -1
 * offsets and are not drawn. scrollMarkers then shifts every marker by a drag offset, and
 * initialization, removal and scrolling all redraw the view.
 */
package tr.com.obvatra.itmapview.marker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.ITMapProjection;

public class ITMapmarkerView extends View {
	
	public ArrayList<ITMapMarker> mapMarkers = new ArrayList<ITMapMarker>();
	
	public ITMapmarkerView(Context context) {
		super(context);
	}
	
	public ITMapmarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ITMapmarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		for (ITMapMarker marker : mapMarkers) {
			
			// A -1 offset on either axis marks a marker that has not been placed; otherwise the
			// bitmap's top-left corner goes at the offset.
			if(marker.getTranslateX() != -1 && marker.getTranslateY() != -1){
				
				canvas.drawBitmap(marker.getMarkerBitmap(), (float)marker.getTranslateX(), (float)marker.getTranslateY(),null);
				
			}
			
		}
		super.onDraw(canvas);
	}
	
	public void initializeMarkers(ITMapProjection pProjection){
		
		for (ITMapMarker marker : mapMarkers) {
			
			Point markerLocation = pProjection.convertFromMapCoordinatesToViewCoordinates(marker.getMapLocation());
			marker.mTranslateX = markerLocation.x;
			marker.mTranslateY = markerLocation.y;
			
		}
		invalidate();
		
	}
	
	/**
	 * Does not redraw; the new marker stays hidden until initializeMarkers gives it an offset.
	 */
	public void addMarker(ITMapMarker pMapMarker){
		
		mapMarkers.add(pMapMarker);
		
	}
	
	/**
	 * Replaces the list with the caller's own list rather than appending, and does not redraw.
	 */
	public void addMarkers(ArrayList<ITMapMarker> pMapMarkers){
		
		mapMarkers = pMapMarkers;
		
	}
	
	public void removeMarker(ITMapMarker pMapMarker){
		
		mapMarkers.remove(pMapMarker);
		invalidate();
		
	}
	
	public void scrollMarkers(double pTranslateX, double pTranslateY){
		
		for (ITMapMarker marker : mapMarkers) {
			
			marker.scroll(pTranslateX, pTranslateY);
			
		}
		invalidate();
		
	}
	
}
