/*
 * ADDS AN ITMAPVIEW FRAGMENT OVER THE WHOLE CONTENT AREA IN ONCREATE, THEN IN ONPOSTCREATE POINTS
 * IT AT THE MAP SERVER, ADDS THE THEME AND PLACES A MARKER AT THE MAP CENTRE. THE ACTIVITY IS ITS
 * OWN DELEGATE AND SHOWS A TOAST WHEN THE THEME FAILS TO LOAD.
 */
package tr.com.obvatra.itmapview.example;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.R;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.marker.ITMapMarker;
import tr.com.obvatra.itmapview.theme.ITMapTheme;
import tr.com.obvatra.itmapview.ui.ITMapView;
import tr.com.obvatra.itmapview.ui.ITMapViewDelegate;

/**
 * SHOWS HOW A HOST USES ITMAPVIEW: BASE MAP, THEME AND ONE MARKER AROUND ISTANBUL.
 */
public class ITMapViewExampleActivity extends Activity implements ITMapViewDelegate {
	public ITMapView mapView;
	public ITMapTheme theme = new ITMapTheme("stations", new ArrayList<Object>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new ITMapView();
		// COMMITNOW ADDS THE FRAGMENT AT ONCE, SO MAPVIEW IS ATTACHED BY THE TIME ONPOSTCREATE
		// RUNS.
		getFragmentManager().beginTransaction().add(android.R.id.content, mapView).commitNow();
	}

	/**
	 * THE FRAGMENT'S VIEWS (AND SO ITS MARKER VIEW) EXIST ONLY AFTER ONCREATE. THE MAP IS DRAWN
	 * ONCE THEY HAVE BEEN LAID OUT.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// THE SAME POINT SERVES AS THE MAP CENTRE AND AS THE MARKER POSITION.
		ITMapPoint center = new ITMapPoint(28.9784, 41.0082, 8307);
		mapView.initializeMap(getString(R.string.mapServerUrl), "OSM", center, 12, this);
		mapView.addTheme(theme);
		mapView.addMapMarker(new ITMapMarker(center, BitmapFactory.decodeResource(getResources(), R.drawable.marker_pin)));
	}

	@Override
	public void loadThemeFailed() {
		Toast.makeText(this, "The map theme could not be loaded", Toast.LENGTH_SHORT).show();
	}
}
