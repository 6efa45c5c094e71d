/*
 * Loads FOI data for a named theme from the tile layer's map server and places each FOI in screen
 * pixels. initializeTheme(definition, rect) must succeed first: it fetches the layer's whole
 * extent once into fullExtentThemeModel, which getFittingZoomLevel, getThemeCenter and display all
 * read. display either reuses that model or fetches a padded area around the current view into
 * themeModel. Responses are fetched synchronously, their keys quoted and parsed with Gson;
 * scrollMap then shifts the FOIs and reports when the view has left the padded area.
 */
package tr.com.obvatra.itmapview.theme;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;

import tr.com.obvatra.itmapview.ITMapProjection;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.geometry.ITMapRectangle;
import tr.com.obvatra.itmapview.tilelayer.ITMapTileLayerDefinition;

public class ITMapTheme {

	/**
	 * Tiles of padding fetched on each side of the view: this many tileWidth map units of margin,
	 * and this many tileImageWidth pixels of extra image size per side.
	 */
	private static final int THEME_BACKUP_TILE_NUM = 2;

	/**
	 * Carries no message; thrown when a parsed response has no themeMBR or an empty foiarray.
	 */
	public class ThemeException extends Exception {

	}

	private OkHttpClient client = new OkHttpClient();

	private ArrayList<Object> themeParameters;
	private String themeName;

	/**
	 * The model whose FOIs are currently placed and scrolled: either fullExtentThemeModel itself
	 * or the result of a padded fetch.
	 */
	public ITMapThemeDataModel themeModel;
	public ITMapThemeDataModel fullExtentThemeModel;
	private ITMapTileLayerDefinition tileLayerDefinition;

	public int themeExtentZoomLevel;
	public boolean isSetThemeToMapExtent;

	public ITMapPoint themeExtentCenterLocation;

	public boolean centerToTheme;

	/**
	 * True while themeModel covers only a padded area around the view, so scrollMap must check
	 * whether the view leaves it.
	 */
	private boolean needsUpdateTheme = true;

	private int zoomLevel;
	private ITMapProjection mapProjection;
	private ITMapRectangle mapExtent;

	/**
	 * Screen-pixel area covered by the latest padded fetch, reaching THEME_BACKUP_TILE_NUM tiles
	 * beyond the view on every side.
	 */
	private RectF themeRect;

	/**
	 * The visible screen, moved opposite to the accumulated scroll so it can be compared with
	 * themeRect.
	 */
	private RectF viewRect;

	private Rect screenRect;

	public ITMapTheme(String pThemeName, ArrayList<Object> pThemeParameters) {

		themeName = pThemeName;
		themeParameters = pThemeParameters;

	}

	/**
	 * Fetches once for the layer's whole coordinate-system extent; later calls do nothing while
	 * fullExtentThemeModel is set. Throws ThemeException if the response has no MBR or no FOIs, and
	 * then keeps nothing, so the next call fetches again.
	 */
	public void initializeTheme(ITMapTileLayerDefinition pTileLayerDefinition, Rect pScreenRect) throws IOException, ThemeException {

		if (fullExtentThemeModel == null) {

			tileLayerDefinition = pTileLayerDefinition;
			screenRect = pScreenRect;

			ITMapPoint minPoint = new ITMapPoint(pTileLayerDefinition.coordSys.minX, pTileLayerDefinition.coordSys.minY, pTileLayerDefinition.coordSys.srid);
			ITMapPoint maxPoint = new ITMapPoint(pTileLayerDefinition.coordSys.maxX, pTileLayerDefinition.coordSys.maxY, pTileLayerDefinition.coordSys.srid);

			ITMapRectangle themeExtent = new ITMapRectangle(minPoint, maxPoint, maxPoint.getSRID());

			String themeUrl = generateThemeUrl(themeExtent, pScreenRect.right, pScreenRect.bottom);

			String themeJSONString = getStringFromUrl(themeUrl);

			// The server returns unquoted keys; quote them so Gson can parse the response.
			themeJSONString = themeJSONString.replaceAll("([,{])([\\w ]*[^\\W_][\\w ]*):", "$1\"$2\":");

			Gson gson = new Gson();

			fullExtentThemeModel = gson.fromJson(themeJSONString, ITMapThemeDataModel.class);

			if (fullExtentThemeModel.themeMBR == null || fullExtentThemeModel.foiarray.size() == 0) {

				fullExtentThemeModel = null;
				throw new ThemeException();

			}

		}

	}

	/**
	 * Needs a successful full-extent fetch, because it reads fullExtentThemeModel.themeMBR.
	 */
	public int getFittingZoomLevel() {

		return calculateFittingZoomLevel(fullExtentThemeModel.themeMBR);

	}

	/**
	 * Reads the MBR as [minX, minY, maxX, maxY] in the tile layer's SRID.
	 */
	public ITMapPoint getThemeCenter() {

		ArrayList<Double> themeExtent = fullExtentThemeModel.themeMBR;

		ITMapPoint bottomLeft = new ITMapPoint(themeExtent.get(0), themeExtent.get(1), tileLayerDefinition.coordSys.srid);
		ITMapPoint upperRight = new ITMapPoint(themeExtent.get(2), themeExtent.get(3), tileLayerDefinition.coordSys.srid);
		ITMapRectangle boundingRect = new ITMapRectangle(bottomLeft, upperRight, upperRight.getSRID());

		// MBR [0, 0, 100, 50] gives the centre (50, 25).
		double centerY = ((boundingRect.upperRight.getPointY() + boundingRect.bottomLeft.getPointY()) / 2);
		double centerX = ((boundingRect.upperRight.getPointX() + boundingRect.bottomLeft.getPointX()) / 2);
		return new ITMapPoint(centerX, centerY, tileLayerDefinition.coordSys.srid);

	}

	/**
	 * Only stores state and fetches nothing; display later overwrites the projection, extent and
	 * zoom level set here.
	 */
	public void initializeTheme(ITMapProjection pMapProjection, ITMapTileLayerDefinition pTileLayerDefinition, int pZoomLevel, ITMapRectangle pMapExtent, Rect pScreenRect) {

		mapProjection = pMapProjection;
		tileLayerDefinition = pTileLayerDefinition;
		zoomLevel = pZoomLevel;
		mapExtent = pMapExtent;
		screenRect = pScreenRect;

	}

	/**
	 * Needs initializeTheme(definition, rect) first for fullExtentThemeModel, tileLayerDefinition
	 * and screenRect. needsUpdateTheme is set back to true here and cleared only on the
	 * full-extent branch.
	 */
	public void display(ITMapProjection pMapProjection, ITMapRectangle pMapExtent) throws IOException, ThemeException {

		mapProjection = pMapProjection;
		mapExtent = pMapExtent;
		zoomLevel = pMapProjection.zoomLevel;

		needsUpdateTheme = true;

		if (!fullExtentThemeModel.isWholeImg) {

			// Not a whole image: the full-extent FOIs are reused with no request, and each image
			// is centred on its point, so a 40×20 FOI whose point projects to (100, 50) gets
			// offset (80, 40).
			themeModel = fullExtentThemeModel;

			needsUpdateTheme = false;

			for (ITMapThemeFOI foi : themeModel.foiarray) {

				ITMapPoint foiLocation = new ITMapPoint(foi.x, foi.y, mapProjection.mapTileLayerDef.coordSys.srid);

				Point foiLocationScreenCoord = mapProjection.convertFromMapCoordinatesToViewCoordinates(foiLocation);

				foi.translateX = foiLocationScreenCoord.x - (foi.width / 2);
				foi.translateY = foiLocationScreenCoord.y - (foi.height / 2);

			}

		} else {

			// Whole image: the request covers the view plus a margin of THEME_BACKUP_TILE_NUM
			// tiles, in map units, on each side.
			double extentMargin = tileLayerDefinition.zoomLevels.get(zoomLevel).tileWidth * THEME_BACKUP_TILE_NUM;

			double themeMinX = pMapExtent.bottomLeft.getPointX() - extentMargin;
			double themeMinY = pMapExtent.bottomLeft.getPointY() - extentMargin;

			ITMapPoint themeMapPointMin = new ITMapPoint(themeMinX, themeMinY, pMapExtent.getSRID());

			double themeMaxX = pMapExtent.upperRight.getPointX() + extentMargin;
			double themeMaxY = pMapExtent.upperRight.getPointY() + extentMargin;

			ITMapPoint themeMapPointMax = new ITMapPoint(themeMaxX, themeMaxY, pMapExtent.getSRID());

			ITMapRectangle themePseudoExtent = new ITMapRectangle(themeMapPointMin, themeMapPointMax, pMapExtent.getSRID());

			// The pixel size matches that padding: with tileImageWidth 256 and a 1080×1920 screen,
			// width is 256*2*2+1080 = 2104 and height is 256*2*2+1920 = 2944.
			int themePseudoWidth = (tileLayerDefinition.zoomLevels.get(zoomLevel).tileImageWidth * THEME_BACKUP_TILE_NUM * 2) + screenRect.right;
			int themePseudoHeight = (tileLayerDefinition.zoomLevels.get(zoomLevel).tileImageWidth * THEME_BACKUP_TILE_NUM * 2) + screenRect.bottom;

			themeRect = new RectF(0, 0, themePseudoWidth, themePseudoHeight);
			// In that example the shift of -512 makes themeRect (-512, -512, 1592, 2432), so the
			// padding lies on all four sides of the screen at (0, 0).
			themeRect.offset(-(THEME_BACKUP_TILE_NUM * tileLayerDefinition.zoomLevels.get(zoomLevel).tileImageWidth), -(THEME_BACKUP_TILE_NUM * tileLayerDefinition.zoomLevels.get(zoomLevel).tileImageWidth));
			viewRect = new RectF(screenRect);

			// May throw after themeRect and viewRect have already been reset for the new area.
			initializeThemeModel(themePseudoExtent, themePseudoWidth, themePseudoHeight);

			if (themeModel.isWholeImg) {

				if (themeModel.foiarray.size() > 0) {

					// Only the first FOI is used: it is stretched over the whole padded image,
					// with its top-left at the padded extent's minimum X and maximum Y projected
					// to the screen.
					ITMapThemeFOI themeFOI = themeModel.foiarray.get(0);

					themeFOI.width = themePseudoWidth;
					themeFOI.height = themePseudoHeight;

					double foiLocationX = themePseudoExtent.bottomLeft.getPointX();
					double foiLocationY = themePseudoExtent.upperRight.getPointY();

					ITMapPoint foiLocation = new ITMapPoint(foiLocationX, foiLocationY, themePseudoExtent.getSRID());
					Point foiLocationScreenPoint = mapProjection.convertFromMapCoordinatesToViewCoordinates(foiLocation);

					themeFOI.translateX = foiLocationScreenPoint.x;
					themeFOI.translateY = foiLocationScreenPoint.y;

				}

			} else {

				for (ITMapThemeFOI foi : themeModel.foiarray) {
					ITMapPoint foiLocation = new ITMapPoint(foi.x, foi.y, mapProjection.mapTileLayerDef.coordSys.srid);

					Point foiLocationScreenCoord = mapProjection.convertFromMapCoordinatesToViewCoordinates(foiLocation);

					// Here each FOI's point marks its image's bottom-right corner, so a 40×20 FOI
					// at screen (100, 50) gets offset (60, 30).
					foi.translateX = foiLocationScreenCoord.x - foi.width;
					foi.translateY = foiLocationScreenCoord.y - foi.height;

				}

			}

		}

	}

	private void initializeThemeModel(ITMapRectangle pExtent, int pWidth, int pHeight) throws IOException, ThemeException {

		String themeUrl = generateThemeUrl(pExtent, pWidth, pHeight);

		String themeJSONString = getStringFromUrl(themeUrl);

		Log.d("MapView", "theme:" + themeUrl);

		// Same key quoting as in initializeTheme: {isWholeImg:true,foiarray:[]} becomes
		// {"isWholeImg":true,"foiarray":[]}. [^\W_] requires a letter or digit, so a key made only
		// of underscores stays unquoted.
		themeJSONString = themeJSONString.replaceAll("([,{])([\\w ]*[^\\W_][\\w ]*):", "$1\"$2\":");

		Gson gson = new Gson();

		themeModel = gson.fromJson(themeJSONString, ITMapThemeDataModel.class);

		// Unlike the full-extent fetch, themeModel keeps the parsed model when this throws.
		if (themeModel.themeMBR == null || themeModel.foiarray.size() == 0) {

			throw new ThemeException();

		}

	}

	/**
	 * execute() blocks until the whole response arrives, so this must run off Android's UI thread;
	 * transport failures surface as IOException.
	 */
	String getStringFromUrl(String pUrl) throws IOException {

		Request request = new Request.Builder().url(pUrl).build();

		Log.d("MapView", "Theme Request: " + System.currentTimeMillis());

		Response response = client.newCall(request).execute();

		Log.d("MapView", "Theme Response: " + System.currentTimeMillis());

		return response.body().string();

	}

	/**
	 * bbox is minX:minY:maxX:maxY. Parameters are numbered from 1 and appended without URL
	 * encoding. For example, ["a", [1,2]] gives &paramnum=2&param1=a&param2=1,2.
	 */
	private String generateThemeUrl(ITMapRectangle pExtent, int pViewWidth, int pViewHeight) {

		String requestURL = tileLayerDefinition.mapUrl + "foi?request=getfoi&version=1.0&bbox=" + pExtent.bottomLeft.getPointX() + ":" + pExtent.bottomLeft.getPointY() + ":"
				+ pExtent.upperRight.getPointX() + ":" + pExtent.upperRight.getPointY() + "&width=" + pViewWidth + "&height=" + pViewHeight + "&theme=" + themeName;

		int themeParamNum = themeParameters.size();

		requestURL = requestURL + "&paramnum=" + themeParamNum;

		for (int i = 0; i < themeParamNum; i++) {

			requestURL = requestURL + "&param" + (i + 1) + "=";

			Object o = themeParameters.get(i);

			// Only an exact ArrayList is joined with commas; any other object, including other
			// List types, is appended through its string form.
			if (o.getClass() != ArrayList.class) {

				requestURL = requestURL + o;

			} else {

				// List parameters are sent comma separated.
				ArrayList<Object> al = (ArrayList<Object>) o;

				for (int j = 0; j < al.size(); j++) {

					if (j == 0) {

						requestURL = requestURL + al.get(j);

					} else {

						requestURL = requestURL + "," + al.get(j);

					}

				}

			}

		}

		// dstsrid is the extent's SRID, and refresh carries the current time in milliseconds, so
		// every request URL differs.
		requestURL = requestURL + "&clicklable=yes" + "&area=yes" + "&dstsrid=" + pExtent.getSRID() + "&cachefoi=yes&refresh=" + System.currentTimeMillis() + "&tid=708_73107&mw=10&mu=10";

		Log.d("MapView", requestURL);

		return requestURL;

	}

	/**
	 * Moves every FOI by the negated offset, the same way ITMapmarkerView.scrollMarkers does. In
	 * the earlier example, a 600-pixel drag in X moves viewRect's left edge to -600, beyond
	 * themeRect's -512, so this returns true. Without a padded model it always returns false.
	 */
	public boolean scrollMap(float pOffsetX, float pOffsetY) {

		for (ITMapThemeFOI foi : themeModel.foiarray) {

			foi.translateX -= pOffsetX;
			foi.translateY -= pOffsetY;

		}

		if (needsUpdateTheme) {

			viewRect.offset(-pOffsetX, -pOffsetY);

			if (!themeRect.contains(viewRect)) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Reads the MBR as [minX, minY, maxX, maxY] and turns its size into pixels at each level as
	 * extent / tileWidth * tile image size.
	 */
	private int calculateFittingZoomLevel(ArrayList<Double> pThemeExtent) {

		ITMapPoint bottomLeft = new ITMapPoint(pThemeExtent.get(0), pThemeExtent.get(1), tileLayerDefinition.coordSys.srid);
		ITMapPoint upperRight = new ITMapPoint(pThemeExtent.get(2), pThemeExtent.get(3), tileLayerDefinition.coordSys.srid);
		ITMapRectangle boundingRect = new ITMapRectangle(bottomLeft, upperRight, upperRight.getSRID());

		double n = boundingRect.upperRight.getPointY();

		double s = boundingRect.bottomLeft.getPointY();

		double e = boundingRect.upperRight.getPointX();

		double w = boundingRect.bottomLeft.getPointX();

		double toplamMapYukseklik = n - s;
		double toplamMapGenislik = e - w;

		int altSinir = 0;

		int i = 0;

		// First level at which the theme extent is larger than the screen (or the last level).
		for (i = 0; i < tileLayerDefinition.zoomLevels.size(); i++) {

			double bir_tileYukseklik = toplamMapYukseklik / tileLayerDefinition.zoomLevels.get(i).tileWidth;
			double bir_tileGenislik = toplamMapGenislik / tileLayerDefinition.zoomLevels.get(i).tileWidth;

			double viewHImageYukseklik = bir_tileYukseklik * tileLayerDefinition.zoomLevels.get(i).tileImageHeight;
			double viewHImageGenislik = bir_tileGenislik * tileLayerDefinition.zoomLevels.get(i).tileImageWidth;

			altSinir = i;

			if (screenRect.height() < viewHImageYukseklik && screenRect.width() < viewHImageGenislik) {

				break;

			}

		}

		int j = 0;

		// Stays 0 if the extent fits at no level.
		int ustSinir = 0;

		// Highest level at which the theme extent fits inside the screen.
		for (j = tileLayerDefinition.zoomLevels.size() - 1; j > -1; j--) {

			double bir_tileYukseklik = toplamMapYukseklik / tileLayerDefinition.zoomLevels.get(j).tileWidth;
			double bir_tileGenislik = toplamMapGenislik / tileLayerDefinition.zoomLevels.get(j).tileWidth;

			double viewHImageYukseklik = bir_tileYukseklik * tileLayerDefinition.zoomLevels.get(j).tileImageHeight;
			double viewHImageGenislik = bir_tileGenislik * tileLayerDefinition.zoomLevels.get(j).tileImageWidth;

			if (screenRect.height() > viewHImageYukseklik && screenRect.width() > viewHImageGenislik) {

				ustSinir = j;

				break;

			}

		}

		// Example: a 1000×1000 extent on levels with tileWidth 1000, 500 and 250 and 256-pixel
		// tiles gives 256, 512 and 1024 pixels; on a 600×600 screen altSinir is 2 and ustSinir is
		// 1, so level 1 is returned.
		if (ustSinir > altSinir) {

			return altSinir;

		}

		return ustSinir;

	}

}
