/*
 * DRIVES ITMAPVIEW INSIDE THE EXAMPLE ACTIVITY UNDER ROBOLECTRIC, AGAINST A STUBSERVER ON PORT
 * 8089. IT CHECKS TILE PLACEMENT AND RECYCLING, MARKERS, DOUBLE-TAP AND PINCH ZOOM, AND THEMES.
 * SETUP CLEARS THE VOLLEYMANAGER SINGLETON, BUILDS THE ACTIVITY AND WAITS FOR THE FIRST MAP
 * THROUGH SHOWN(). ITMAP'S WORK RUNS AS ASYNCTASKS, SO THE TESTS SYNCHRONIZE ON
 * ASYNCTASK.SERIAL_EXECUTOR: TASKSDONE QUEUES A LATCH BEHIND THAT WORK, AND HOLDTASKS BLOCKS THE
 * QUEUE SO THAT GESTURES ARRIVE WHILE A BUILD IS STILL PENDING. TAP, DRAG AND PINCH ALL GO THROUGH
 * TOUCH(), WHICH KEEPS ONE SYNTHETIC CLOCK IN TIME AND DOWNTIME.
 */
package tr.com.obvatra.itmapview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import tr.com.obvatra.itmapview.example.ITMapViewExampleActivity;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.marker.ITMapMarker;
import tr.com.obvatra.itmapview.marker.ITMapmarkerView;
import tr.com.obvatra.itmapview.theme.ITMapTheme;
import tr.com.obvatra.itmapview.theme.ITMapThemeFOI;
import tr.com.obvatra.itmapview.tilelayer.ITMapTile;
import tr.com.obvatra.itmapview.tilelayer.ITMapTileLayerDefinition;
import tr.com.obvatra.itmapview.ui.ITMapView;

/** ITMAPVIEW IN THE EXAMPLE ACTIVITY (320 X 470 PIXELS) AGAINST THE STAND-IN MAP SERVER. */
@RunWith(RobolectricTestRunner.class)
public class ITMapViewTest {
	/**
	 * X THEN Y. SHOW() RECENTERS ON THIS POINT, AND THE SERVER-TILE CHECK AND THE MARKER CHECKS
	 * TAKE IT AS THE POINT THE ACTIVITY OPENS ON.
	 */
	private static final ITMapPoint CENTER = new ITMapPoint(28.9784, 41.0082, 8307);
	/**
	 * HALF THE WIDTH OF THE 3857 WORLD. THE WORLD RUNS FROM -MAX TO MAX ON BOTH AXES, SO A TILE AT
	 * ZOOM Z SPANS 2 * MAX / 2^Z.
	 */
	private static final double MERCATOR_MAX = 20037508.342789244;
	private ITMapViewExampleActivity activity;
	private ITMapView mapView;
	private View root;
	private ViewGroup tiles;
	/**
	 * HALF THE VIEW'S SIZE IN PIXELS, WHERE THE MAP CENTER IS DRAWN. CY IS READ AGAIN AFTER
	 * PADDING CHANGES THE VIEW'S HEIGHT.
	 */
	private int cx, cy;
	/**
	 * EACH TOUCH EVENT ADVANCES TIME BY 50 MS. DOWNTIME HOLDS THE TIME OF THE LAST ACTION_DOWN, SO
	 * EVERY EVENT OF A GESTURE CARRIES THE SAME DOWN TIME.
	 */
	private long time = SystemClock.uptimeMillis(), downTime;

	@Before
	public void setUp() throws Exception {
		StubServer.start(8089, "stubs/server/data.txt");
		// ROBOLECTRIC DROPS THE MAIN LOOPER'S PENDING MESSAGES AFTER EACH TEST, VOLLEY'S DELIVERIES
		// AMONG THEM, SO EVERY TEST GETS A FRESH QUEUE.
		Field instance = VolleyManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(ITMapViewExampleActivity.class).setup().get();
		mapView = activity.mapView;
		root = mapView.getView();
		tiles = root.findViewById(R.id.mapTileLayerLayout);
		// READ ONLY AFTER SETUP(), ONCE LAYOUT HAS GIVEN THE VIEW ITS SIZE.
		cx = root.getWidth() / 2;
		cy = root.getHeight() / 2;
		// NO TEST STARTS UNTIL THE FIRST MAP IS BUILT AND ITS TILES AND MARKERS ARE IN PLACE.
		shown();
	}

	@Test
	public void tilesAreLaidForTheCenterAndVisibleOnesLoad() throws Exception {
		// 100 IMAGE VIEWS EXIST WHETHER OR NOT THEY ARE ON SCREEN. THE LOOP BELOW PROVES THAT ONLY
		// THE ON-SCREEN ONES LEAVE THE PLACEHOLDER.
		assertEquals(100, tiles.getChildCount());
		waitFor(this::visibleTilesLoaded);
		int visible = 0;
		for (int i = 0; i < 100; i++) {
			assertEquals(onScreen(tile(i)), !placeholder(tile(i)));
			visible += onScreen(tile(i)) ? 1 : 0;
		}
		// 256-PIXEL TILES COVER 320 X 470 WITH TWO OR THREE COLUMNS AND TWO OR THREE ROWS,
		// DEPENDING ON WHERE THE CENTER FALLS IN ITS TILE. HERE THAT GIVES 6.
		assertEquals(6, visible);
		// THE TILE UNDER THE SCREEN CENTER SHOWS THE SERVER TILE HOLDING THE MAP CENTER.
		ITMapPoint c = CENTER.transformGeometry(3857);
		// ZOOM 12 HAS 4096 TILES ACROSS, SO EACH SPANS ABOUT 9783.94 IN 3857 UNITS.
		double size = 2 * MERCATOR_MAX / (1 << 12);
		// MX COUNTS TILES FROM THE WEST EDGE AND MY FROM THE SOUTH EDGE; THE INT CAST FLOORS THE
		// POSITIVE QUOTIENT. A POINT AT X = 0, FOR EXAMPLE, GIVES MX = 2048.
		String url = activity.getString(R.string.mapServerUrl) + "mcserver?request=gettile&format=PNG&zoomlevel=12&mapcache=OSM&mx="
				+ (int) ((c.getPointX() + MERCATOR_MAX) / size) + "&my=" + (int) ((c.getPointY() + MERCATOR_MAX) / size);
		ImageLoader loader = VolleyManager.getInstance(activity).getImageLoader();
		// IMAGELOADER.GET RETURNS A CACHED BITMAP AT ONCE, SO ASSERTSAME HOLDS ONLY IF THE TILE'S
		// BITMAP IS THE SAME OBJECT VOLLEY CACHED FOR THIS URL. THE THROWAWAY IMAGEVIEW ONLY FEEDS
		// THE LISTENER.
		assertSame(loader.get(url, ImageLoader.getImageListener(new ImageView(activity), 0, 0)).getBitmap(),
				((BitmapDrawable) tileAt(cx, cy).getDrawable()).getBitmap());
	}

	@Test
	public void scrollMovesTilesAndMarkerAlikeAndRecyclesTiles() throws Exception {
		float tileX = tile(0).getTranslationX(), tileY = tile(0).getTranslationY();
		ITMapMarker marker = marker(0);
		double markerX = marker.mTranslateX, markerY = marker.mTranslateY;
		// A DRAG OF (-50, -60) PIXELS. THE TILES AND THE MARKER MUST SHIFT BY EXACTLY THAT AMOUNT.
		drag(200, 300, 150, 240);
		assertEquals(tileX - 50, tile(0).getTranslationX(), 0.01);
		assertEquals(tileY - 60, tile(0).getTranslationY(), 0.01);
		assertAt(marker, markerX - 50, markerY - 60, 0.01);
		// ABOUT 4.5 TILES LEFT AND 6.5 UP: TILES THAT LEAVE THE SCREEN ARE MOVED AHEAD OF IT.
		for (int i = 0; i < 4; i++) {
			// EACH DRAG MOVES (-280, -420). FOUR OF THEM MAKE (-1120, -1680), WHICH IS 4.4 AND 6.6
			// TILE WIDTHS.
			drag(300, 440, 20, 20);
		}
		// RECYCLED, NOT ADDED: THE VIEW COUNT STAYS AT 100.
		assertEquals(100, tiles.getChildCount());
		assertCovered();
		waitFor(this::visibleTilesLoaded);
		// THE MARKER WAS SCROLLED WITH THE TILES, SO PROJECTING IT AGAIN LEAVES IT IN PLACE.
		markerX = marker.mTranslateX;
		markerY = marker.mTranslateY;
		mapView.updateMarkers();
		// ONE PIXEL OF SLACK, BECAUSE THE FRESH PROJECTION NEED NOT MATCH THE ACCUMULATED SCROLL
		// OFFSETS EXACTLY.
		assertAt(marker, markerX, markerY, 1);
		// A TILE WITHOUT A VIEW YET DOES NOT KEEP THE TILES AFTER IT FROM MOVING.
		ITMapTile bare = new ITMapTile(new RectF(0, 0, 256, 256), new Point(0, 0), new Point(0, 0), "", 12, "OSM");
		ITMapTile moved = new ITMapTile(new RectF(7, 9, 263, 265), new Point(0, 0), new Point(0, 0), "", 12, "OSM");
		// ONLY THE SECOND TILE HAS A VIEW. ITS FRAME'S LEFT AND TOP, (7, 9), MUST BECOME TILE 0'S
		// TRANSLATION EVEN THOUGH THE NULL VIEW COMES FIRST.
		moved.tileImageView = tile(0);
		mapView.updateMapTiles(new ArrayList<>(List.of(bare, moved)));
		assertEquals(7, tile(0).getTranslationX(), 0);
		assertEquals(9, tile(0).getTranslationY(), 0);
	}

	@Test
	public void tilesOfAnotherImageSizeStayOnTheirGridWhenRecycled() {
		double size = 2 * MERCATOR_MAX / (1 << 12);
		// ONE ZOOM LEVEL OVER THE WHOLE 3857 SQUARE. ITS 128-PIXEL IMAGES EACH COVER A ZOOM-12
		// TILE, SO THE FRAMES ARE 128 PIXELS WIDE.
		ITMapTileLayerDefinition definition = new Gson().fromJson("{coordSys:{srid:3857,minX:" + -MERCATOR_MAX + ",minY:" + -MERCATOR_MAX
				+ ",maxX:" + MERCATOR_MAX + ",maxY:" + MERCATOR_MAX + "},zoomLevels:[{tileImageWidth:128,tileImageHeight:128,tileWidth:" + size
				+ ",tileHeight:" + size + "}]}", ITMapTileLayerDefinition.class);
		RectF screen = new RectF(0, 0, 320, 470);
		ITMapProjection projection = new ITMapProjection(definition, CENTER, 0, screen);
		for (int i = 0; i < 10; i++) {
			// TEN SCROLLS MAKE (1000, 600) PIXELS, ABOUT 7.8 AND 4.7 TILES OF 128, SO TILES ARE
			// RECYCLED MANY TIMES OVER.
			projection.scrollMap(100, 60);
		}
		assertOnGrid(projection, screen);
		// ANKARA, FAR OFF THE GRID, BROUGHT TO THE CENTER AS ITMAP.SETMAPCENTERTOLOCATION DOES.
		Point point = projection.convertFromMapCoordinatesToViewCoordinates(new ITMapPoint(32.8597, 39.9334, 8307));
		PointF diff = projection.calculateDiff(new PointF(point.x, point.y));
		// SCROLLING BY THE NEGATED OFFSET OF THE CONVERTED POINT BRINGS IT TO THE CENTER. THE JUMP
		// IS FAR LARGER THAN THE GRID KEPT IN MEMORY.
		projection.scrollMap(-diff.x, -diff.y);
		assertOnGrid(projection, screen);
	}

	/** EVERY TILE 128 PIXELS WIDE, PLACED BY ITS SERVER INDEX, AND THE SCREEN COVERED. */
	private static void assertOnGrid(ITMapProjection projection, RectF screen) {
		ITMapTile first = projection.mapTileList.get(0);
		for (ITMapTile tile : projection.mapTileList) {
			assertEquals(128, tile.frame.width(), 0);
			// SERVER COLUMNS GROW WITH LEFT. A TILE 256 PIXELS RIGHT OF THE FIRST MUST BE TWO
			// COLUMNS ON.
			assertEquals(tile.mapTileServerIndex.x - first.mapTileServerIndex.x, (tile.frame.left - first.frame.left) / 128, 0);
			// SERVER ROWS COUNT FROM THE SOUTH, SO THE ROW INDEX FALLS AS TOP GROWS DOWN THE
			// SCREEN.
			assertEquals(first.mapTileServerIndex.y - tile.mapTileServerIndex.y, (tile.frame.top - first.frame.top) / 128, 0);
		}
		// EVERY 16TH PIXEL OF THE SCREEN MUST FALL IN SOME TILE'S FRAME.
		for (int x = 0; x < screen.right; x += 16) {
			for (int y = 0; y < screen.bottom; y += 16) {
				final int px = x, py = y;
				assertTrue(x + "," + y, projection.mapTileList.stream().anyMatch(tile -> tile.frame.contains(px, py)));
			}
		}
	}

	@Test
	public void doubleTapZoomsInAroundThePointUpToTheLastLevel() throws Exception {
		// A SECOND DOUBLE TAP WHILE THE NEW MAP IS STILL WAITING TO BE BUILT IS IGNORED.
		CountDownLatch hold = holdTasks();
		try {
			// TWO DOUBLE TAPS. IF THE SECOND COUNTED, THE LEVEL WOULD END AT 14 INSTEAD OF 13.
			tap(100, 150);
			tap(100, 150);
			tap(100, 150);
			tap(100, 150);
		} finally {
			// RELEASED IN FINALLY: A BLOCKED SERIAL EXECUTOR WOULD MAKE EVERY LATER TASKSDONE FAIL
			// AFTER ITS 10 SECONDS.
			hold.countDown();
		}
		shown();
		assertEquals(13, mapView.getZoomLevel());
		// THE MAP BELOW A 100-PIXEL BAR, AS UNDER AN ACTION BAR: TAPS COME IN THE MAP'S OWN PIXELS.
		((View) root.getParent()).setPadding(0, 100, 0, 0);
		// LETS THE LAYOUT PASS FOR THE NEW PADDING RUN, SO THE VIEW'S HEIGHT SHRINKS BEFORE CY IS
		// READ AGAIN.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		cy = root.getHeight() / 2;
		// A MAP BUILT BUT NOT YET SHOWN IS REPLACED: THE UPDATES OF THE OLD BUILD ARE DROPPED.
		mapView.displayMap();
		// WAITS FOR THE BUILD ONLY, WITHOUT IDLING THE LOOPER, SO ITS UPDATES STAY QUEUED.
		tasksDone();
		hold = holdTasks();
		try {
			mapView.setCenterAndZoomLevel(CENTER, 16);
			// THE OLD BUILD'S QUEUED UPDATES RUN HERE, WHILE THE NEW BUILD IS STILL HELD.
			shadowOf(getMainLooper()).idle();
		} finally {
			hold.countDown();
		}
		shown();
		tap(100, 150);
		tap(100, 150);
		assertEquals(17, mapView.getZoomLevel());
		shown();
		// THE TAPPED POINT BECOMES THE CENTER AND DISTANCES DOUBLE. THE MARKER SITS ON THE OLD CENTER.
		assertAt(marker(0), cx + 2 * (cx - 100), cy + 2 * (cy - 150), 3);
		tap(100, 150);
		tap(100, 150);
		// 17 IS THE LAST LEVEL, SO A FURTHER DOUBLE TAP LEAVES IT THERE.
		assertEquals(17, mapView.getZoomLevel());
	}

	@Test
	public void pinchZoomsOutAroundThePointDownToLevelZero() throws Exception {
		mapView.setCenterAndZoomLevel(CENTER, 1);
		shown();
		pinch(120, 200);
		assertEquals(0, mapView.getZoomLevel());
		shown();
		// THE PINCH MIDPOINT BECOMES THE CENTER AND DISTANCES HALVE.
		assertAt(marker(0), cx + (cx - 120) / 2.0, cy + (cy - 200) / 2.0, 3);
		pinch(120, 200);
		// LEVEL 0 IS THE FLOOR, SO A SECOND PINCH CHANGES NOTHING.
		assertEquals(0, mapView.getZoomLevel());
	}

	@Test
	public void themeFoisArePlacedOnTheirPointsAndTheirImagesArrive() throws Exception {
		ArrayList<ITMapThemeFOI> fois = show(theme("stations")).themeModel.foiarray;
		assertEquals(4, fois.size());
		for (ITMapThemeFOI foi : fois) {
			// A MARKER'S CORNER SITS ON THE PROJECTED POINT, A FOI'S CENTER DOES.
			ITMapMarker marker = addMarker(new ITMapPoint(foi.x, foi.y, 3857));
			// THE TOLERANCE IS ZERO: BOTH PROJECTIONS OF THE SAME POINT MUST AGREE TO THE PIXEL.
			assertAt(marker, foi.translateX + foi.width / 2, foi.translateY + foi.height / 2, 0);
		}
		// THE IMAGES ARRIVE THROUGH VOLLEY AFTER THE BUILD, SO SHOWN() ALONE DOES NOT WAIT FOR
		// THEM.
		waitFor(() -> fois.stream().allMatch(foi -> foi.foiImage != null));
		assertEquals(16, ((Bitmap) fois.get(3).foiImage).getWidth());
		// A WHOLE-IMAGE THEME: ONE IMAGE FOR THE SCREEN WITH TWO TILES MORE ON EACH SIDE.
		ArrayList<ITMapThemeFOI> images = show(theme("density")).themeModel.foiarray;
		assertEquals(1, images.size());
		ITMapThemeFOI image = images.get(0);
		waitFor(() -> image.foiImage != null);
		// TWO 256-PIXEL TILES ON EACH SIDE MAKE 512 + 512 = 1024 PIXELS ADDED, AND THE IMAGE
		// STARTS 512 PIXELS ABOVE AND LEFT OF THE VIEW.
		assertEquals(root.getWidth() + 1024, ((Bitmap) image.foiImage).getWidth());
		assertEquals(root.getHeight() + 1024, ((Bitmap) image.foiImage).getHeight());
		assertEquals(-512, image.translateX, 1);
		assertEquals(-512, image.translateY, 1);
	}

	@Test
	public void themeSetToMapExtentFitsZoomLevelAndCenter() throws Exception {
		ITMapTheme theme = theme("stations");
		theme.isSetThemeToMapExtent = true;
		show(theme);
		assertEquals(theme.getFittingZoomLevel(), mapView.getZoomLevel());
		// SHOW() ASKS FOR LEVEL 12, SO A DIFFERENT LEVEL PROVES THE THEME'S EXTENT WON.
		assertNotEquals(12, mapView.getZoomLevel());
		assertAt(addMarker(theme.getThemeCenter()), cx, cy, 1);
	}

	@Test
	public void failingThemeReachesTheDelegateAndIsFetchedAgain() throws Exception {
		assertNull(ShadowToast.getLatestToast());
		ITMapTheme theme = show(theme("unknown"));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("The map theme could not be loaded", ShadowToast.getTextOfLatestToast());
		// ONCE THE SERVER HOLDS THE THEME, THE NEXT DISPLAY FETCHES AND SHOWS IT.
		Path data = Files.createTempFile("data", ".txt");
		// A COPY OF THE DATA WHERE "STATIONS" IS RENAMED, SO THE SERVER NOW ANSWERS FOR "UNKNOWN".
		Files.writeString(data, Files.readString(Paths.get("stubs/server/data.txt")).replace("stations", "unknown"));
		StubServer.stop();
		StubServer.start(8089, data.toString());
		try {
			// THE SAME THEME OBJECT THAT FAILED BEFORE. IT IS FETCHED AGAIN RATHER THAN KEPT AS
			// FAILED.
			assertEquals(4, show(theme).themeModel.foiarray.size());
			// A WHOLE-IMAGE THEME THAT FAILS TO RELOAD AFTER A LONG SCROLL REACHES THE DELEGATE TOO.
			show(theme("density"));
			StubServer.stop();
			for (int i = 0; i < 4; i++) {
				// FOUR DRAGS OF -200 PIXELS MAKE -800, MORE THAN THE 512-PIXEL MARGIN OF THE WHOLE
				// IMAGE, SO IT MUST BE FETCHED AGAIN FROM THE STOPPED SERVER.
				drag(300, 200, 100, 200);
			}
			shown();
			assertEquals(2, ShadowToast.shownToastCount());
		} finally {
			StubServer.stop();
			// LATER TESTS EXPECT THE SERVER UP ON THE ORIGINAL DATA, WHATEVER HAPPENED ABOVE.
			StubServer.start(8089, "stubs/server/data.txt");
		}
	}

	@Test
	public void setMapCenterToLocationBringsItToTheCenter() throws Exception {
		// A STATION ON THE SCREEN, THEN ANKARA, FAR OFF THE TILE GRID.
		for (ITMapPoint location : new ITMapPoint[] {new ITMapPoint(29.0083, 41.0422, 8307), new ITMapPoint(32.8597, 39.9334, 8307)}) {
			ITMapMarker marker = addMarker(location);
			mapView.setMapCenterToLocation(location);
			mapView.updateMarkers();
			assertAt(marker, cx, cy, 1);
			assertCovered();
		}
	}

	private static ITMapTheme theme(String name) {
		// A THEME WITH AN EMPTY SECOND ARGUMENT. EACH CALL MAKES A NEW OBJECT.
		return new ITMapTheme(name, new ArrayList<Object>());
	}

	private ITMapTheme show(ITMapTheme theme) throws Exception {
		mapView.addTheme(theme);
		// RECENTERING TRIGGERS THE BUILD THAT FETCHES THE THEME ADDED JUST BEFORE.
		mapView.setCenterAndZoomLevel(CENTER, 12);
		shown();
		return theme;
	}

	/** RETURNS ONCE ITMAP'S TASK HAS FINISHED AND ITS UPDATES HAVE REACHED THE VIEWS. */
	private void shown() throws Exception {
		// THE FIRST IDLE RUNS POSTED WORK THAT STARTS TASKS. THE SECOND DELIVERS WHAT THE FINISHED
		// TASKS POSTED BACK.
		shadowOf(getMainLooper()).idle();
		tasksDone();
		shadowOf(getMainLooper()).idle();
	}

	/** WAITS FOR ITMAP'S TASKS, NOT FOR THEIR UPDATES: ASYNCTASKS RUN ONE AFTER ANOTHER. */
	private static void tasksDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// THE SERIAL EXECUTOR RUNS IN ORDER, SO THIS COUNTDOWN RUNS ONLY AFTER EVERY TASK QUEUED
		// BEFORE IT. THE 10-SECOND TIMEOUT TURNS A HANG INTO A FAILURE.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** ITMAP'S NEXT TASKS WAIT UNTIL THE LATCH IS COUNTED DOWN. */
	private static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// BLOCKS THE ONE EXECUTOR THREAD, SO EVERY TASK QUEUED LATER WAITS BEHIND THIS
				// ONE.
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return hold;
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// AT MOST 500 ROUNDS, ABOUT 5 SECONDS OF BOTH LOOPER TIME AND REAL TIME. THE REAL SLEEP
		// LETS VOLLEY'S OWN THREADS WORK.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// VOLLEY'S IMAGELOADER DELIVERS 100 MS LATER BY THE LOOPER'S CLOCK, SO THAT CLOCK MOVES.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	private ITMapMarker marker(int i) {
		// INDEX 0 IS THE ACTIVITY'S OWN MARKER, WHICH THE CHECKS TAKE AS SITTING ON CENTER.
		return ((ITMapmarkerView) root.findViewById(R.id.markerView)).mapMarkers.get(i);
	}

	private ITMapMarker addMarker(ITMapPoint location) {
		// BORROWS MARKER 0'S BITMAP. UPDATEMARKERS THEN FILLS IN THE TRANSLATION THAT ASSERTAT
		// READS.
		ITMapMarker marker = new ITMapMarker(location, marker(0).getMarkerBitmap());
		mapView.addMapMarker(marker);
		mapView.updateMarkers();
		return marker;
	}

	private static void assertAt(ITMapMarker marker, double x, double y, double delta) {
		assertEquals(x, marker.mTranslateX, delta);
		assertEquals(y, marker.mTranslateY, delta);
	}

	private ImageView tile(int i) {
		return (ImageView) tiles.getChildAt(i);
	}

	private static RectF frame(View tile) {
		float x = tile.getTranslationX(), y = tile.getTranslationY();
		// ASSUMES 256-PIXEL TILES, AS THE ACTIVITY'S LAYER USES.
		return new RectF(x, y, x + 256, y + 256);
	}

	private boolean onScreen(View tile) {
		// RECTF.INTERSECTS IS STRICT, SO A TILE THAT ONLY TOUCHES AN EDGE, SUCH AS ONE WITH LEFT =
		// 320, COUNTS AS OFF SCREEN.
		return RectF.intersects(new RectF(0, 0, root.getWidth(), root.getHeight()), frame(tile));
	}

	private static boolean placeholder(ImageView tile) {
		// ROBOLECTRIC'S SHADOW RECORDS WHICH RESOURCE THE DRAWABLE CAME FROM. A LOADED BITMAP HAS
		// NONE.
		return shadowOf(tile.getDrawable()).getCreatedFromResId() == R.drawable.emptytile;
	}

	private boolean visibleTilesLoaded() {
		for (int i = 0; i < tiles.getChildCount(); i++) {
			if (onScreen(tile(i)) && placeholder(tile(i))) {
				return false;
			}
		}
		return true;
	}

	private ImageView tileAt(float x, float y) {
		for (int i = 0; i < tiles.getChildCount(); i++) {
			// RECTF.CONTAINS INCLUDES LEFT AND TOP BUT NOT RIGHT AND BOTTOM, SO A SHARED EDGE
			// BELONGS TO THE TILE RIGHT OF IT OR BELOW IT. WHERE NO TILE CONTAINS THE POINT, THE
			// RESULT IS NULL.
			if (frame(tile(i)).contains(x, y)) {
				return tile(i);
			}
		}
		return null;
	}

	private void assertCovered() {
		for (int x = 0; x < root.getWidth() + 16; x += 16) {
			for (int y = 0; y < root.getHeight() + 16; y += 16) {
				// THE LOOP RUNS ONE STEP PAST THE EDGE AND CLAMPS. WITH A WIDTH OF 320, X = 320
				// BECOMES 319, SO THE LAST COLUMN AND ROW ARE CHECKED TOO.
				assertNotNull(x + "," + y, tileAt(Math.min(x, root.getWidth() - 1), Math.min(y, root.getHeight() - 1)));
			}
		}
	}

	/** ONE OR TWO FINGERS (X, Y PAIRS) IN VIEW PIXELS, 50 MS AFTER THE LAST EVENT. */
	private void touch(int action, float... xy) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// 50 MS BETWEEN EVENTS KEEPS TWO TAPS WELL WITHIN THE 300 MS DOUBLE-TAP TIMEOUT.
		time += 50;
		downTime = action == MotionEvent.ACTION_DOWN ? time : downTime;
		int[] ids = coords.length == 1 ? new int[] {0} : new int[] {0, 1};
		// DISPATCHED STRAIGHT TO THE MAP'S VIEW, SO THE COORDINATES ARE ITS OWN PIXELS AND THE
		// PARENT'S PADDING DOES NOT SHIFT THEM.
		root.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, coords.length, ids, coords, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// A MIDPOINT MOVE, SO THE GESTURE GETS A SEQUENCE OF MOVE EVENTS RATHER THAN A SINGLE
		// JUMP.
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	/** TWO FINGERS CLOSING IN ON (X, Y), FROM 200 X 320 PIXELS APART TO 100 X 160. */
	private void pinch(float x, float y) {
		// A FIRST FINGER SOON AFTER THE LAST GESTURE'S, ON THE SAME SPOT, WOULD MAKE A DOUBLE TAP.
		time += 1000;
		// PUTS POINTER INDEX 1 INTO THE ACTION, SO THE POINTER_DOWN AND POINTER_UP EVENTS REFER TO
		// THE SECOND FINGER.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, x - 100, y - 160);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, x - 100, y - 160, x + 100, y + 160);
		touch(MotionEvent.ACTION_MOVE, x - 75, y - 120, x + 75, y + 120);
		touch(MotionEvent.ACTION_MOVE, x - 50, y - 80, x + 50, y + 80);
		touch(MotionEvent.ACTION_POINTER_UP | second, x - 50, y - 80, x + 50, y + 80);
		touch(MotionEvent.ACTION_UP, x - 50, y - 80);
	}
}
