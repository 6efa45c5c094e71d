/*
 * CALLBACKS THROUGH WHICH ITMAP HANDS TILES, THEME ITEMS, SPINNER STATE, THEME FAILURE AND THE
 * MARKER STEP TO THE HOSTING VIEW. THE CALLS THAT COME FROM ITMAP'S TASKS ARRIVE ON THE UI THREAD.
 */
package tr.com.obvatra.itmapview;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.theme.ITMapThemeFOI;
import tr.com.obvatra.itmapview.tilelayer.ITMapTile;

public interface ITMapDelegate {
	void addMapTile(ITMapTile mapTile);
	void addMapTiles(ArrayList<ITMapTile> mapTile);
	void updateMapTile(ITMapTile mapTile);
	void updateMapTiles(ArrayList<ITMapTile> mapTile);
	void removeMapTile(ITMapTile mapTile);
	void removeAllMapTiles();
	
	void hideProgressSpinner();
	void showProgressSpinner();
	
	void addMapThemeFOIs(ArrayList<ITMapThemeFOI> themeFOIs);
	void updateThemeFOIs(ArrayList<ITMapThemeFOI> themeFOIs);
	void removeAllThemeFOIs();
	void themeFailed();

	void displayMarkers();
}
