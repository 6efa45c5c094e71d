/*
 * DRIVES A TILED MAP VIEW. IT KEEPS THE CENTER, ZOOM LEVEL, SCREEN RECTANGLE AND AN OPTIONAL
 * THEME, AND REBUILDS AN ITMAPPROJECTION EACH TIME DISPLAY() RUNS. DISPLAY() DROPS THE CURRENT
 * PROJECTION AND STARTS A DISPLAYMAPTASK. THAT TASK LOADS THE TILE LAYER DEFINITION AND THE THEME
 * OFF THE UI THREAD AND REPORTS EACH STAGE AS A PROGRESS CODE, WHICH ITS ONPROGRESSUPDATE TURNS
 * INTO DELEGATE CALLS. SCROLLING MOVES THE EXISTING PROJECTION'S TILES IN PLACE AND MAY START A
 * RELOADTHEMETASK, WHILE ZOOMING SETS A NEW CENTER AND LEVEL AND CALLS DISPLAY() AGAIN. THE
 * PROJECTION IS BUILT FROM SCREENRECT, SO SETSCREENRECT HAS TO RUN BEFORE THE FIRST DISPLAY().
 */
package tr.com.obvatra.itmapview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import tr.com.obvatra.itmapview.geometry.ITMapGeometry;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.geometry.ITMapRectangle;
import tr.com.obvatra.itmapview.theme.ITMapTheme;
import tr.com.obvatra.itmapview.theme.ITMapThemeFOI;
import tr.com.obvatra.itmapview.tilelayer.ITMapTile;
import tr.com.obvatra.itmapview.tilelayer.ITMapTileLayerDefinition;
import tr.com.obvatra.itmapview.tilelayer.ITMapTileLayerDefinitionFactory;

public class ITMap {
	/**
	 * PROGRESS CODES THAT THE TASKS PASS THROUGH PUBLISHPROGRESS. THEIR ONPROGRESSUPDATE METHODS
	 * MAP THESE CODES TO DELEGATE CALLS.
	 */
	private static final int TILELAYERDEFINITION_INITIALIZED = 1;
	private static final int MAPPROJECTION_INITIALIZED = 2;
	private static final int MAPTHEME_INITIALIZED = 3;
	private static final int PROGRESSSPINNER_SHOW = 4;
	private static final int PROGRESSSPINNER_HIDE = 5;
	private static final int MAPTHEME_FAILED = 6;
	private static final int DISPLAY_MARKERS = 7;
	
	private Context context;
	public String mapUrl;
	public String baseMap;
	public ITMapGeometry mapCenter;
	public int zoomLevel;
	private ITMapDelegate mapDelegate;
	private RectF screenRect;
	/**
	 * TRUE FOR THE WHOLE RUN OF DISPLAYMAPTASK.DOINBACKGROUND. SCALEMAP AND SCROLLMAP RETURN AT
	 * ONCE WHILE IT IS SET.
	 */
	private boolean isBusy = false;
	
	
	public ITMapProjection mapProjection;
	public ITMapTileLayerDefinition mapTileLayerDefinition;
	public ITMapTheme mapTheme;	
	
	/**
	 * KEPT SO THAT A LATER DISPLAY() OR THEME RELOAD CAN CANCEL THE RUN STILL IN FLIGHT.
	 */
	private DisplayMapTask displayMapTask;
	private ReloadThemeTask reloadThemeTask;

	public ITMap(Context context,
			     String mapUrl,
			     String baseMap,
			     ITMapGeometry mapCenter,
			     int zoomLevel,
			     ITMapDelegate mapDelegate) {
		this.context = context;
		this.mapUrl = mapUrl;
		this.baseMap = baseMap;
		this.mapCenter = mapCenter;
		this.zoomLevel = zoomLevel;
		this.mapDelegate = mapDelegate;
	}
	
	public void setScreenRect(RectF screenRect) {
		this.screenRect = screenRect;
	}
	
	public void setCenterAndZoomLevel(ITMapGeometry center, int zoom) {
		this.mapCenter = center;
		this.zoomLevel = zoom;
		this.display();
	}
	
	/**
	 * WITH NO PROJECTION, THE CLEANUP IS SKIPPED AND ONLY A NEW TASK STARTS. OTHERWISE THE RUNNING
	 * TASKS ARE CANCELLED AND THE OLD TILES AND THEME ITEMS ARE REMOVED FIRST.
	 */
	public void display() {
		if (this.mapProjection != null) {
			if (this.displayMapTask != null) {
				this.displayMapTask.cancel(true);
			}
			if (this.reloadThemeTask != null) {
				this.reloadThemeTask.cancel(true);
			}
			
			if (mapDelegate != null) {
				this.mapDelegate.removeAllMapTiles();
				this.mapDelegate.removeAllThemeFOIs();
			}
			for (ITMapTile mapTile : this.mapProjection.mapTileList) {
				mapTile.tileImageView = null;
			}
			
			// WITH THE PROJECTION NULL, SCALEMAP AND SCROLLMAP RETURN EARLY UNTIL THE NEW TASK
			// BUILDS ONE.
			this.mapProjection = null;
		}
		
		this.displayMapTask = new DisplayMapTask();
		this.displayMapTask.execute();
	}
	
	/**
	 * THE ANCHOR VIEW POINT BECOMES THE NEW CENTER AND THE ZOOM CHANGES BY ONE LEVEL. WITHOUT A
	 * PROJECTION, BEFORE A DISPLAY HAS BUILT ONE, THE CALL DOES NOTHING.
	 */
	public void scaleMap(PointF anchor, ITScaleType scaleType) {
		// DO NOT SCALE IF MAP IS BUSY OR NOT BUILT YET
		if (this.isBusy || this.mapProjection == null) { return; }
		
		// THE ANCHOR IS CONVERTED THROUGH THE OLD PROJECTION BEFORE THE ZOOM CHANGES, BECAUSE
		// DISPLAY() THEN DISCARDS THAT PROJECTION. FOR EXAMPLE, WITH FIVE ZOOM LEVELS, ZOOM_IN
		// FROM 4 AND ZOOM_OUT FROM 0 BOTH RETURN WITHOUT REDRAWING.
		if (scaleType == ITScaleType.ZOOM_IN) {
			// THE ZOOM LEVEL HAS TO BE BETWEEN 0 AND NO_OF_ZOOM_LEVELS
			if (this.zoomLevel < this.mapTileLayerDefinition.zoomLevels.size() - 1) {
				Point point = new Point((int)anchor.x, (int)anchor.y);
				this.mapCenter = this.mapProjection.convertFromViewCoordinatesToMapCoordinates(point);
				this.zoomLevel = this.zoomLevel + 1;
			} else {
				return;
			}
		} else if (scaleType == ITScaleType.ZOOM_OUT) {
			// THE ZOOM LEVEL HAS TO BE BETWEEN 0 AND NO_OF_ZOOM_LEVELS
			if (this.zoomLevel > 0) {
				Point point = new Point((int)anchor.x, (int)anchor.y);
				this.mapCenter = this.mapProjection.convertFromViewCoordinatesToMapCoordinates(point);
				this.zoomLevel = this.zoomLevel - 1;
			} else {
				return;
			}
		} else {
			// A NULL SCALE TYPE ALSO ENDS HERE AND CHANGES NOTHING.
			return;
		}
		
		this.display();
	}	

	public void scrollMap(float diffX, float diffY) {		
		if (this.mapProjection == null) {
			return;
			
		// DO NOT SCROLL IF MAP IS BUSY
		} else if (this.isBusy) {
			return;
		}
		
		// THE TILES ARE SHIFTED AND RECYCLED IN PLACE, AND THEN THE DELEGATE GETS THE SAME LIST SO
		// IT CAN REPOSITION THEM.
		this.mapProjection.scrollMap(diffX, diffY);
		this.mapDelegate.updateMapTiles(this.mapProjection.mapTileList);
			
		if (this.mapTheme != null) {
			// TRUE STARTS A FULL THEME RELOAD FOR THE PROJECTION'S NEW EXTENT. FALSE ONLY
			// REPOSITIONS THE EXISTING ITEMS.
			boolean needsReload = this.mapTheme.scrollMap(diffX, diffY);
			if (needsReload == true) {
				// ITEMS NEED TO BE REFRESHED
				this.mapDelegate.removeAllThemeFOIs();
				for (ITMapThemeFOI foi : this.mapTheme.themeModel.foiarray) {
					foi.foiImage = null;
				}
				
				// CANCEL RELOADTHEME TASK IF RUNNING
				if (this.reloadThemeTask != null) {
					this.reloadThemeTask.cancel(true);
				}
				
				this.reloadThemeTask = new ReloadThemeTask();
				this.reloadThemeTask.execute();
			} else {
				// ITEMS DON't NEED TO BE REFRESHED
				this.mapDelegate.updateThemeFOIs(this.mapTheme.themeModel.foiarray);
			}
		}
	}
	
	/**
	 * CALL THIS ONLY AFTER A DISPLAY HAS BUILT THE PROJECTION. CALCULATEDIFF RETURNS THE SCREEN
	 * CENTER MINUS THE POINT, AND SCROLLMAP MOVES THE TILES BY MINUS ITS ARGUMENTS. FOR EXAMPLE,
	 * ON AN 800X600 SCREEN A POINT AT (500,350) GIVES A DIFF OF (-100,-50). SCROLLMAP(100,50) THEN
	 * MOVES THE TILES LEFT 100 AND UP 50, AND THE POINT LANDS ON (400,300).
	 */
	public void setMapCenterToLocation(ITMapPoint location) {
		Point point = this.mapProjection.convertFromMapCoordinatesToViewCoordinates(location);
		PointF diff = this.mapProjection.calculateDiff(new PointF(point.x, point.y));
		this.scrollMap(-diff.x, -diff.y);
	}
	
	/**
	 * TAKES EFFECT ON THE NEXT DISPLAY(), WHICH INITIALIZES THE THEME AND DRAWS IT.
	 */
	public void addTheme(ITMapTheme mapTheme) {
		this.mapTheme = mapTheme;
	}
	
	/**
	 * RUNS ON A WORKER THREAD AND WRITES THE OUTER FIELDS DIRECTLY: THE TILE LAYER DEFINITION, THE
	 * ZOOM, THE CENTER AND THE PROJECTION.
	 */
	private class DisplayMapTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... nothing) {
			try {
				isBusy = true;
				
				publishProgress(PROGRESSSPINNER_SHOW);
				mapTileLayerDefinition = ITMapTileLayerDefinitionFactory.getSharedInstance().getMapTileLayerDefinition(mapUrl, baseMap);
				
				if (mapTheme != null) {
					Rect rect = new Rect(0, 0, (int)screenRect.right, (int)screenRect.bottom);
					mapTheme.initializeTheme(mapTileLayerDefinition, rect);
					// WHEN THE THEME ASKS TO FIT THE MAP, ITS FITTING ZOOM AND ITS CENTER REPLACE
					// THE CURRENT ONES. BOTH ONE-SHOT FLAGS ARE CLEARED, SO LATER DISPLAYS KEEP
					// WHATEVER CENTER AND ZOOM ARE SET AT THAT TIME.
					if (mapTheme.isSetThemeToMapExtent == true) {
						mapTheme.initializeTheme(mapTileLayerDefinition, rect);
						zoomLevel = mapTheme.getFittingZoomLevel();
						mapCenter = mapTheme.getThemeCenter();
						mapTheme.isSetThemeToMapExtent = false;
					} else if (mapTheme.centerToTheme) {
						mapCenter = mapTheme.getThemeCenter();
						mapTheme.centerToTheme = false;
					}
									
					// THE PROJECTION IS BUILT ONLY AFTER THE THEME MAY HAVE CHANGED THE CENTER AND
					// ZOOM. THE THEME IS THEN DRAWN FOR THAT PROJECTION'S VISIBLE EXTENT.
					mapProjection = new ITMapProjection(mapTileLayerDefinition,
							                            mapCenter, 
							                            zoomLevel, screenRect);
					publishProgress(MAPPROJECTION_INITIALIZED);
					ITMapRectangle extent = mapProjection.getMapExtent();
					mapTheme.display(mapProjection, extent);
					publishProgress(MAPTHEME_INITIALIZED);	
				} else {					
					mapProjection = new ITMapProjection(mapTileLayerDefinition,
							                            mapCenter, 
							                            zoomLevel, screenRect);
					publishProgress(MAPPROJECTION_INITIALIZED);					
					publishProgress(PROGRESSSPINNER_HIDE);
				}
				
				// PUBLISHED ONLY WHEN EVERY STEP ABOVE SUCCEEDED.
				publishProgress(DISPLAY_MARKERS);
			} catch (ITMapTheme.ThemeException tE) {
				Log.d("MapView", tE.toString());
				publishProgress(PROGRESSSPINNER_HIDE);
				publishProgress(MAPTHEME_FAILED);
			} catch (Exception e) {
				Log.d("MapView", e.toString());
				publishProgress(PROGRESSSPINNER_HIDE);
				publishProgress(MAPTHEME_FAILED);
			} finally {
				// CLEARED ON SUCCESS AND ON FAILURE ALIKE, SO SCROLLING AND ZOOMING ARE NOT
				// BLOCKED AFTER THE TASK ENDS.
				isBusy = false;
			}

			return null;
		}
		
		/**
		 * ASYNCTASK CALLS THIS ON THE UI THREAD, SO THE DELEGATE CALLS HERE CAN TOUCH VIEWS.
		 */
		protected void onProgressUpdate(Integer... progress) {
			// ONCE DISPLAY() HAS CANCELLED THIS TASK AND CLEARED ITS PROJECTION, ITS QUEUED UPDATES ARE
			// STALE.
			if (isCancelled()) { return; }
			if (progress[0] == MAPPROJECTION_INITIALIZED) {
				mapDelegate.addMapTiles(mapProjection.mapTileList);
			} else if (progress[0] == MAPTHEME_INITIALIZED) {
				mapDelegate.addMapThemeFOIs(mapTheme.themeModel.foiarray);
			} else if (progress[0] == PROGRESSSPINNER_SHOW) {
				mapDelegate.showProgressSpinner();
			} else if (progress[0] == PROGRESSSPINNER_HIDE) {
				mapDelegate.hideProgressSpinner();
			} else if (progress[0] == MAPTHEME_FAILED) {
				mapDelegate.themeFailed();
			} else if (progress[0] == DISPLAY_MARKERS) {
				mapDelegate.displayMarkers();
			}
		}
		
		protected void onPostExecute(Void result) {
		}
	}
	
	/**
	 * REDRAWS ONLY THE THEME FOR THE CURRENT PROJECTION'S EXTENT AND LEAVES THE TILES ALONE.
	 * UNLIKE DISPLAYMAPTASK, IT DOES NOT SET ISBUSY, SO SCROLLING CONTINUES WHILE IT RUNS.
	 */
	private class ReloadThemeTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... nothing) {
			try {
				publishProgress(PROGRESSSPINNER_SHOW);
				ITMapRectangle extent = mapProjection.getMapExtent();
				mapTheme.display(mapProjection, extent);
			} catch (Exception e) { 
				Log.d("MapView", e.toString());
				publishProgress(PROGRESSSPINNER_HIDE);
				publishProgress(MAPTHEME_FAILED);
				// RETURNS EARLY SO THAT MAPTHEME_INITIALIZED IS NOT PUBLISHED AFTER A FAILURE.
				return null;
			}
			publishProgress(MAPTHEME_INITIALIZED);
			
			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] == PROGRESSSPINNER_SHOW) {
				mapDelegate.showProgressSpinner();
			} else if (progress[0] == PROGRESSSPINNER_HIDE) {
				mapDelegate.hideProgressSpinner();
			} else if (progress[0] == MAPTHEME_INITIALIZED) {
				mapDelegate.addMapThemeFOIs(mapTheme.themeModel.foiarray);	
			} else if (progress[0] == MAPTHEME_FAILED) {
				mapDelegate.themeFailed();
			}
		}
		
		protected void onPostExecute(Void result) {
		}
	}
 }
