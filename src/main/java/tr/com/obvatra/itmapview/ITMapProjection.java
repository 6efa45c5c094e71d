/*
 * MAPS BETWEEN VIEW PIXELS AND MAP COORDINATES FOR ONE ZOOM LEVEL OF A TILE LAYER. IT USES A 10 BY
 * 10 GRID OF TILE FRAMES, PLACED SO THAT THE REQUESTED CENTER FALLS ON THE SCREEN CENTER. EACH
 * TILE CARRIES A SERVER INDEX, COUNTED FROM THE LAYER'S MINX AND MINY WITH ROWS GROWING UPWARD,
 * AND A GRID INDEX WITH ROWS GROWING DOWNWARD, WHICH IS USED TO FIND NEIGHBOURS. SCROLLING SHIFTS
 * ALL FRAMES AND THEN MOVES THE TILE WITH THE OLDEST TIMESTAMP INTO ANY GAP NEXT TO A VISIBLE
 * TILE, SO THE LIST STAYS AT 100 TILES. THE MAP POINT UNDER THE SCREEN CENTER IS KEPT AS A
 * REFERENCE FOR MAP-TO-VIEW CONVERSION AND MUST BE RECOMPUTED AFTER THE FRAMES MOVE.
 */
package tr.com.obvatra.itmapview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.geometry.ITMapGeometry;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.geometry.ITMapRectangle;
import tr.com.obvatra.itmapview.tilelayer.ITMapTile;
import tr.com.obvatra.itmapview.tilelayer.ITMapTileLayerDefinition;

public class ITMapProjection {
	public ArrayList<ITMapTile> mapTileList;

	public ITMapTileLayerDefinition mapTileLayerDef;
	private ITMapGeometry mapCenter;
	public int zoomLevel;
	private RectF screenRect;
	
	/**
	 * THE MAP POINT UNDER REFERENCEVIEWCOORDINATE, WHICH IS THE SCREEN CENTER. IT IS NULL IF NO
	 * TILE FRAME COVERS THAT PIXEL.
	 */
	public ITMapPoint referenceMapCoordinate;
	private Point referenceViewCoordinate;
	
	
	public ITMapProjection(ITMapTileLayerDefinition mapTileLayerDef,
			               ITMapGeometry mapCenter,
			               int zoomLevel,
			               RectF screenRect) {
		
		this.mapTileLayerDef = mapTileLayerDef;
		this.mapCenter = mapCenter;
		this.zoomLevel = zoomLevel;
		this.screenRect = screenRect;
	
		// FIND THE CENTER TILE
		Point centerTileIndex = this.calculateTileServerIndex(this.mapCenter, this.zoomLevel);
		
		// CREATE MAP TILES
		this.createMapTiles(centerTileIndex);
		
		// SET THE REFERENCE POINT TO THE CENTER OF THE SCREEN
		int centerX = (int)screenRect.right / 2;
		int centerY = (int)screenRect.bottom / 2;
		this.referenceViewCoordinate = new Point(centerX, centerY);
		// THIS FIRST REFERENCE IS TAKEN WHILE THE GRID IS STILL AT ITS RAW POSITION, WHERE THE
		// CENTER TILE'S FRAME STARTS AT VIEW (0,0). IT IS ONLY NEEDED TO LOCATE THE MAP CENTER IN
		// VIEW SPACE BELOW.
		this.updateReferenceCoordinate();
		
		// ADJUST THE MAP TILES
		Point mapCoord = this.convertFromMapCoordinatesToViewCoordinates(mapCenter.getCenterPoint());
		// THE OFFSET FROM WHERE THE MAP CENTER SITS NOW TO THE SCREEN CENTER. ADDING IT TO EVERY
		// FRAME PUTS THE MAP CENTER ON THE SCREEN CENTER.
		Point diff = new Point(referenceViewCoordinate.x - mapCoord.x,
				               referenceViewCoordinate.y - mapCoord.y);
		for (ITMapTile mapTile : this.mapTileList) {
			mapTile.frame = new RectF(mapTile.frame.left + diff.x, mapTile.frame.top + diff.y,
					                  mapTile.frame.right + diff.x, mapTile.frame.bottom + diff.y);
		}
		// RECOMPUTED BECAUSE THE FRAMES HAVE MOVED, SO THE SCREEN CENTER NOW SITS OVER A DIFFERENT
		// MAP POINT.
		this.updateReferenceCoordinate();
	}
	
	private void updateReferenceCoordinate() {
		this.referenceMapCoordinate = this.convertFromViewCoordinatesToMapCoordinates(this.referenceViewCoordinate);
	}
	
	public ITMapRectangle getMapExtent() {
		// THE LOWER LEFT CORNER COMES FROM THE SCREEN'S LEFT-BOTTOM PIXEL AND THE UPPER RIGHT FROM
		// ITS RIGHT-TOP PIXEL, BECAUSE VIEW Y GROWS DOWN WHILE MAP Y GROWS UP.
		ITMapPoint lowerLeft = this.convertFromViewCoordinatesToMapCoordinates(new Point((int)this.screenRect.left,(int)this.screenRect.bottom));
		ITMapPoint upperRight = this.convertFromViewCoordinatesToMapCoordinates(new Point((int)this.screenRect.right,(int)this.screenRect.top));
		return new ITMapRectangle(lowerLeft, upperRight, this.mapTileLayerDef.coordSys.srid);
	}
	
	/**
	 * ROUNDS EACH TILE COUNT UP AND SUBTRACTS ONE. A POINT STRICTLY INSIDE A TILE GETS THAT TILE'S
	 * ZERO-BASED INDEX, WHILE A POINT EXACTLY ON A BOUNDARY GETS THE TILE BELOW IT OR TO ITS LEFT.
	 * FOR EXAMPLE, WITH A TILE SIZE OF 1000 MAP UNITS, A DISTANCE OF 2500 GIVES 2.5, THEN 3, THEN
	 * 2, AND A DISTANCE OF 2000 GIVES 2, THEN 2, THEN 1.
	 */
	private Point calculateTileServerIndex(ITMapGeometry mapGeometry, int zoomLevel) {
		mapGeometry = mapGeometry.transformGeometry(this.mapTileLayerDef.coordSys.srid);
		double mapDistanceY = mapGeometry.getPointY() - this.mapTileLayerDef.coordSys.minY;
		double mapDistanceX = mapGeometry.getPointX() - this.mapTileLayerDef.coordSys.minX;
		// TILEWIDTH IS THE TILE SIZE IN MAP UNITS, NOT PIXELS, AND IT IS USED FOR BOTH AXES.
		double mapTileSize = this.mapTileLayerDef.zoomLevels.get(zoomLevel).tileWidth;
		double y = mapDistanceY / mapTileSize;
		int yIndex = (int)y;
		if (y > yIndex) { yIndex++; }
		double x = mapDistanceX / mapTileSize;
		int xIndex = (int)x;
		if (x > xIndex) { xIndex++; }
		
		yIndex -= 1;
		xIndex -= 1;
		
		return new Point(xIndex,yIndex);
	}
	
	private void createMapTiles(Point centerTileIndex) {
		if (this.mapTileList != null) {
			this.mapTileList = null;
		}
		this.mapTileList = new ArrayList<ITMapTile>();
		
		int mapTileWidth = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageWidth;
		int mapTileHeight = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageHeight;
		RectF frame;
		int x = 0;
		int y = 0;
		int arrayX = -5;
		int arrayY;
		
		// OFFSETS RUN FROM -5 TO 4 ON EACH AXIS, SO THE CENTER TILE AT OFFSET (0,0) HAS ITS FRAME
		// AT (0,0). THE GRID HAS ONE TILE MORE ON THE LEFT AND TOP SIDES.
		for (int xOffset = -5; xOffset < 5; xOffset++) {
			y = 0;
			arrayY = -5;
			for (int yOffset = -5; yOffset < 5; yOffset++) {	
				frame = new RectF(x + (xOffset * mapTileWidth), 
						          y + (yOffset * mapTileHeight),
						          x + (xOffset * mapTileWidth) + mapTileWidth,
						          y + (yOffset * mapTileHeight) + mapTileHeight);
				// VIEW ROWS GROW DOWNWARD BUT SERVER ROWS GROW UPWARD, HENCE THE MINUS. THE TILE
				// ONE ROW BELOW THE CENTER ON SCREEN HAS SERVER ROW CENTER.Y - 1.
				Point tileIndex = new Point(centerTileIndex.x + xOffset, centerTileIndex.y - yOffset);
				// THE GRID INDEX STARTS EQUAL TO THE OFFSET. LOADTILEIFNECESSARY USES IT TO FIND
				// NEIGHBOURS ONCE TILES HAVE BEEN RECYCLED.
				Point arrayIndex = new Point(arrayX, arrayY);
				ITMapTile mapTile = new ITMapTile(frame, tileIndex, arrayIndex, this.mapTileLayerDef.mapUrl, this.zoomLevel, this.mapTileLayerDef.baseMap);
				this.mapTileList.add(mapTile);
				arrayY++;
			}
			arrayX++;
		}
	}
	
	public ITMapPoint convertFromViewCoordinatesToMapCoordinates(Point viewPoint) {		
		ITMapPoint mapPoint = null;
		double mapDistanceX, mapDistanceY;
		
		/*
		1. FIND THE TILE WITH THE VIEW POINT
		2. FIND THE DISTANCE BETWEEN THE VIEW POINT AND THE TILE FRAME ORIGIN
		3. CALCULATE THE MAP DISTANCE FROM THE TILE FRAME ORIGIN
		4. CALCULATE THE MAP UNITS OF THE TILE'S ORIGIN
		5. CALCULATE MAP COORDINATE
		*/
		
		// 1. FIND THE TILE WITH THE VIEW COORDINATE IN IT
		ITMapTile mapTile = null;
		// THE LOOP DOES NOT STOP AT THE FIRST MATCH, SO IF FRAMES OVERLAP, THE LAST ONE IN THE
		// LIST WINS. RECTF.CONTAINS EXCLUDES THE RIGHT AND BOTTOM EDGES.
		for (ITMapTile tile : this.mapTileList) {
			if (tile.frame.contains(viewPoint.x, viewPoint.y)) {
				mapTile = tile;
			}
		}
		// CALLERS GET NULL FOR A PIXEL THAT LIES OUTSIDE EVERY TILE FRAME.
		if (mapTile == null) { 
			return mapPoint; 
		}
		
		double gridSize = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileWidth;
		// ONE SCALE, TAKEN FROM THE IMAGE WIDTH, SERVES BOTH AXES.
		double mapUnitsPerPixel = gridSize / this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageWidth;
	
		//2. FIND THE DISTANCE BETWEEN THE VIEW POINT AND THE TILE FRAME ORIGIN
		double viewDistanceX = (double)viewPoint.x - (double)mapTile.frame.left;
		double viewDistanceY = (double)viewPoint.y - (double)mapTile.frame.top;
		
		//3. CALCULATE THE MAP DISTANCE FROM THE TILE FRAME ORIGIN
		mapDistanceX = viewDistanceX * mapUnitsPerPixel;
		mapDistanceY = viewDistanceY * mapUnitsPerPixel;

		//4. CALCULATE THE MAP UNITS OF THE TILE'S ORIGIN		
		double tileOriginMapX = this.mapTileLayerDef.coordSys.minX + (mapTile.mapTileServerIndex.x * gridSize);
		// MAP Y IS MEASURED DOWN FROM THE TILE'S TOP EDGE, WHICH LIES AT SERVER ROW + 1. EXAMPLE:
		// MINX = MINY = 0, TILES OF 1000 UNITS OVER 256 PIXELS, SERVER INDEX (3,5), FRAME ORIGIN
		// (100,50) AND VIEW POINT (228,178). THEN 128 PIXELS IS 500 UNITS EACH WAY, SO X = 3000 +
		// 500 = 3500 AND Y = 6000 - 500 = 5500.
		double tileOriginMapY = this.mapTileLayerDef.coordSys.minY + ((mapTile.mapTileServerIndex.y + 1) * gridSize) - mapDistanceY;
		
		//5. CALCULATE MAP COORDINATE
		mapPoint = new ITMapPoint(tileOriginMapX + mapDistanceX, tileOriginMapY, mapTileLayerDef.coordSys.srid); 

		return mapPoint;
	}
	
	public Point convertFromMapCoordinatesToViewCoordinates(ITMapPoint mapPoint) {
		
		/*
		1. TRANSFORM THE GIVEN MAP COORDINATE TO WORKING SRID
		2. FIND MAP DISTANCE FROM REFERENCE POINT
		3. CALCULATE DISTANCE ON THE MAP IN TILE
		4. CALCULATE THE PIXEL DISTANCE ON THE MAP VIEW
		5. CALCULATE THE VIEW COORDINATES
		*/	
		
		// 1. TRANSFORM THE MAP COORDINATE TO WORKING SRID
		mapPoint = mapPoint.transformGeometry(this.mapTileLayerDef.coordSys.srid);
		
		double gridSize = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileWidth;
		int tileWidth = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageWidth;
		
		// 2. FIND MAP DISTANCE FROM REFERENCE POINT 
		double mapDistanceX, mapDistanceY;		
		// DISTANCES ARE TAKEN FROM THE REFERENCE POINT, SO THIS NEEDS A NON-NULL
		// REFERENCEMAPCOORDINATE.
		mapDistanceY = mapPoint.getPointY() - this.referenceMapCoordinate.getPointY();
		mapDistanceX = mapPoint.getPointX() - this.referenceMapCoordinate.getPointX();
		
		// 3. CALCULATE DISTANCE ON THE MAP IN TILE
		mapDistanceX = mapDistanceX / gridSize;
		
		// 4. CALCULATE THE PIXEL DISTANCE ON THE MAP VIEW
		mapDistanceX = mapDistanceX * tileWidth;
		mapDistanceY = mapDistanceY / gridSize;
		mapDistanceY = mapDistanceY * tileWidth;
		
		// 5. CALCULATE THE VIEW COORDINATES
		int viewX = this.referenceViewCoordinate.x + (int)(mapDistanceX);
		// VIEW Y IS SUBTRACTED BECAUSE MAP Y GROWS UPWARD, AND THE CASTS TRUNCATE TOWARD ZERO.
		// EXAMPLE: REFERENCE (3500,5500) AT VIEW (400,300) WITH 1000 UNITS PER 256 PIXELS. MAP
		// POINT (4000,5000) IS +500 AND -500 UNITS, WHICH IS +128 AND -128 PIXELS, GIVING VIEW
		// (528,428).
		int viewY = this.referenceViewCoordinate.y - (int)(mapDistanceY);
		
		return new Point(viewX, viewY);
	}
	
	public void scrollMap(float diffX, float diffY) {
		// POSITIVE DIFFS MOVE THE TILES LEFT AND UP.
		for (ITMapTile mapTile : this.mapTileList) {
			mapTile.frame = new RectF(mapTile.frame.left - diffX, mapTile.frame.top - diffY,
							          mapTile.frame.right - diffX, mapTile.frame.bottom - diffY);
		}
		this.updateReferenceCoordinate();
		
		this.loadTileIfNecessary();
		// RECOMPUTED AGAIN BECAUSE THE RECYCLING ABOVE CAN CHANGE TILE FRAMES AND INDICES.
		this.updateReferenceCoordinate();
	}
	
	private void loadTileIfNecessary() {		
		boolean needsTileUpdate = true;
		boolean needsNewTileNorth, needsNewTileSouth, needsNewTileEast, needsNewTileWest;

		// REPEATS FULL PASSES UNTIL ONE PASS FINDS NO VISIBLE TILE WITH A MISSING NEIGHBOUR. A
		// RECYCLED TILE CAN ITSELF BE VISIBLE AND LACK NEIGHBOURS, AND THE NEXT PASS FILLS THOSE
		// GAPS.
		while (needsTileUpdate == true) {
			needsTileUpdate = false;
			
			// KEEPS ITS VALUE FOR TILES OUTSIDE THE SCREEN
			boolean tileHasMissingNeighbour = false;
			for (int tileIndex = 0; tileIndex < this.mapTileList.size(); tileIndex++) {				
				ITMapTile mapTile = this.mapTileList.get(tileIndex);
				RectF frame = mapTile.frame;				

				if (RectF.intersects(this.screenRect, frame) || this.screenRect.contains(frame)) {
					needsNewTileNorth = true; needsNewTileSouth = true; needsNewTileEast = true; needsNewTileWest = true;
					// A NEIGHBOUR IS A TILE WHOSE GRID INDEX DIFFERS BY ONE ON THE SAME ROW OR
					// COLUMN. NORTH IS GRID Y - 1 BECAUSE GRID ROWS GROW DOWN THE SCREEN.
					for (ITMapTile tileOfSameZoomLevel : this.mapTileList) {
											
						if (mapTile.mapTileArrayIndex.y == tileOfSameZoomLevel.mapTileArrayIndex.y) {
							if ((mapTile.mapTileArrayIndex.x + 1) == tileOfSameZoomLevel.mapTileArrayIndex.x) {
								needsNewTileEast = false;
							}
							if ((mapTile.mapTileArrayIndex.x - 1) == tileOfSameZoomLevel.mapTileArrayIndex.x) {
								needsNewTileWest = false;
							}
						}
						
						if (mapTile.mapTileArrayIndex.x == tileOfSameZoomLevel.mapTileArrayIndex.x) {
							if ((mapTile.mapTileArrayIndex.y + 1) == tileOfSameZoomLevel.mapTileArrayIndex.y) {
								needsNewTileSouth = false;
							}
							if ((mapTile.mapTileArrayIndex.y - 1) == tileOfSameZoomLevel.mapTileArrayIndex.y) {
								needsNewTileNorth = false;
							}
						}				
					}
										
					if (needsNewTileNorth == true || needsNewTileSouth == true || needsNewTileEast == true || needsNewTileWest == true) {
						tileHasMissingNeighbour = true;
					} else {
						tileHasMissingNeighbour = false;
					}
					
					// ONLY TILES THAT STRICTLY OVERLAP THE SCREEN REFRESH THEIR TIMESTAMP AND
					// REQUEST NEIGHBOURS.
					if (RectF.intersects(this.screenRect, frame) == true) {
						mapTile.refreshTimeStamp();
						if (tileHasMissingNeighbour == true) {
							needTileForDirection(mapTile, needsNewTileNorth, needsNewTileSouth, needsNewTileEast, needsNewTileWest);
						}
					}
				}
				
				// ONCE ANY VISIBLE TILE HAS A GAP, THE FLAG STAYS TRUE FOR THE REST OF THE PASS
				// AND CAUSES ANOTHER PASS.
				if (needsTileUpdate == true || tileHasMissingNeighbour == true) {
					needsTileUpdate = true;		
				} else {
					needsTileUpdate = false;
				}
			}
		}
	}
	
	private void needTileForDirection(ITMapTile mapTile, boolean needsNewTileNorth, boolean needsNewTileSouth, boolean needsNewTileEast, boolean needsNewTileWest) {
		// OFFSETS ARE IN VIEW DIRECTIONS: NORTH IS ONE TILE UP THE SCREEN (Y -1) AND EAST IS ONE
		// TILE TO THE RIGHT (X +1).
		if (needsNewTileNorth == true) {
			this.newTileRequest(mapTile, 0, -1);
		}
		if (needsNewTileSouth == true) {
			this.newTileRequest(mapTile, 0, 1);
		}
		if (needsNewTileEast == true) {
			this.newTileRequest(mapTile, 1, 0);
		}
		if (needsNewTileWest == true) {
			this.newTileRequest(mapTile, -1, 0);
		}
	}
	
	/**
	 * RECYCLES THE TILE WITH THE OLDEST TIMESTAMP BEFORE NOW AND MOVES IT NEXT TO MAPTILE IN STEPS
	 * OF ONE TILE IMAGE. IF NO TIMESTAMP IS OLDER THAN NOW, NOTHING IS RECYCLED.
	 */
	private void newTileRequest(ITMapTile mapTile, int xOffset, int yOffset) {
		ITMapTile oldTile = null;
		long epoch = System.currentTimeMillis();
		for (ITMapTile tile : this.mapTileList) {
			// ON TIES THE FIRST TILE IN LIST ORDER IS KEPT.
			if (tile.timeStamp < epoch) {
				epoch = tile.timeStamp;
				oldTile = tile;
			}
		}
		
		if (oldTile != null) {
			int mapTileWidth = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageWidth;
			int mapTileHeight = this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageHeight;
			RectF newFrame = new RectF(mapTile.frame.left + (xOffset * mapTileWidth), mapTile.frame.top + (yOffset * mapTileHeight),
       					               mapTile.frame.left + (xOffset * mapTileWidth) + mapTileWidth, mapTile.frame.top + (yOffset * mapTileHeight) + mapTileHeight);
			// THE SERVER ROW CHANGES OPPOSITE TO THE VIEW OFFSET. FOR EXAMPLE, A SOUTH REQUEST
			// (0,1) FROM A TILE WITH SERVER INDEX (10,20) AND GRID INDEX (2,4) GIVES SERVER
			// (10,19), GRID (2,5) AND A FRAME ONE IMAGE HEIGHT LOWER.
			Point newMapTileServerIndex = new Point(mapTile.mapTileServerIndex.x + xOffset, mapTile.mapTileServerIndex.y - yOffset);	
			oldTile.replaceWithFrame(newFrame, newMapTileServerIndex);
			// THE GRID INDEX IS UPDATED SO THAT THE NEXT NEIGHBOUR CHECK SEES THE GAP AS FILLED.
			oldTile.mapTileArrayIndex.x = mapTile.mapTileArrayIndex.x + xOffset;
			oldTile.mapTileArrayIndex.y = mapTile.mapTileArrayIndex.y + yOffset;
		}
	}
	
	public PointF calculateDiff(PointF point) {
		// FIND TILE WHICH HAS THE POINT
		ITMapTile mapTile = null;
		// SKIPS TILES FLAGGED ISZOOMCHANGED AND STOPS AT THE FIRST FRAME THAT HOLDS THE POINT.
		for (ITMapTile tile : this.mapTileList) {
			if (tile.isZoomChanged != true) {
				if (tile.frame.contains(point.x, point.y)) {
					mapTile = tile;
					break;
				}
			}
		}
		
		boolean centeredMap = false;
		// WHEN NO TILE HOLDS THE POINT, THE FIRST USABLE TILE BECOMES AN ANCHOR, AND A TILE IS
		// RECYCLED TO WHOLE-TILE STEPS TOWARD THE POINT.
		if (mapTile == null) {
			for (ITMapTile tile : this.mapTileList) {
				if (tile.isZoomChanged != true) {
					mapTile = tile;
					break;
				}
			}

			centeredMap = true;
		}
		
		// CHANGE DIFF TO COORDINATE TILE INDICES
		if (centeredMap == true) {
			// CALCULATE THE DIFF FROM THAT TILES CENTER
			PointF tileCenter = new PointF(mapTile.frame.centerX(), mapTile.frame.centerY());
			PointF diff = new PointF(point.x - tileCenter.x,
					                point.y - tileCenter.y);
			
			float xOffset = diff.x / this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageWidth;
			float yOffset = diff.y / this.mapTileLayerDef.zoomLevels.get(this.zoomLevel).tileImageHeight;
			// THE STEPS BELOW FLOOR BOTH OFFSETS. X IS TRUNCATED AND THEN CORRECTED, WHILE Y IS
			// ROUNDED UP AND THEN STEPPED BACK ONE WHEN THAT OVERSHOT. FOR EXAMPLE, WITH 256-PIXEL
			// TILES, A DIFF OF (600,-300) GIVES 2.34 AND -1.17, WHICH BECOME 2 AND -2.
			int xInt = (int)xOffset;
			int yInt = (int)yOffset;
			if (xInt < xOffset) { xInt++; }
			if (xInt > xOffset) { xInt--; }
			if (yInt < yOffset) { yInt++; }
			
			this.newTileRequest(mapTile, xInt, yInt > yOffset ? yInt - 1 : yInt);
			// RUNS THE VISIBLE-TILE NEIGHBOUR PASS AGAIN AFTER THIS RECYCLE.
			this.loadTileIfNecessary();
		}
		
		int centerX = (int)this.screenRect.right / 2;
		int centerY = (int)this.screenRect.bottom / 2;
		
		// THE VECTOR FROM THE POINT TO THE SCREEN CENTER. ON AN 800X600 SCREEN, (400,300) MINUS
		// (500,350) GIVES (-100,-50).
		return new PointF(centerX - point.x, centerY - point.y);
	}
}
