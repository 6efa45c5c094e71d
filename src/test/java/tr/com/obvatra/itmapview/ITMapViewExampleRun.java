/*
 * Runs the example activity against the StubServer and pumps the looper until every theme FOI has
 * its image and six tiles have loaded. It then prints the map size and zoom level, each loaded
 * tile's translation, each FOI and each marker position. The loop gives up after 500 rounds, so
 * the printout can show fewer loaded tiles when answers are slow.
 */
package tr.com.obvatra.itmapview;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;
import tr.com.obvatra.itmapview.example.ITMapViewExampleActivity;
import tr.com.obvatra.itmapview.marker.ITMapMarker;
import tr.com.obvatra.itmapview.marker.ITMapmarkerView;
import tr.com.obvatra.itmapview.theme.ITMapTheme;
import tr.com.obvatra.itmapview.theme.ITMapThemeFOI;

/**
 * THE README'S EXAMPLE COMMAND (NOT PART OF THE TEST RUN): RUNS THE EXAMPLE ACTIVITY UNDER
 * ROBOLECTRIC AGAINST THE STAND-IN SERVER AND PRINTS THE TILES, THE THEME'S FOIS AND THE MARKER.
 */
@RunWith(RobolectricTestRunner.class)
public class ITMapViewExampleRun {

	@Test
	public void run() throws Exception {
		StubServer.start(8089, "stubs/server/data.txt");
		ITMapViewExampleActivity activity = Robolectric.buildActivity(ITMapViewExampleActivity.class).setup().get();
		View root = activity.mapView.getView();
		ITMapTheme theme = activity.theme;
		ViewGroup tiles = root.findViewById(R.id.mapTileLayerLayout);
		// Each round advances the looper clock by 10 ms and sleeps 10 ms so background downloads
		// can finish. The loop ends when both conditions hold or after 500 rounds.
		for (int i = 0; i < 500 && !(shown(theme) && loaded(tiles) == 6); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		System.out.println("== ITMapView " + root.getWidth() + "x" + root.getHeight() + " px, zoom level " + activity.mapView.getZoomLevel());
		for (int i = 0; i < tiles.getChildCount(); i++) {
			ImageView tile = (ImageView) tiles.getChildAt(i);
			// Only tiles whose drawable is not the emptytile placeholder are printed.
			if (!placeholder(tile)) {
				System.out.println("   tile from the server at " + tile.getTranslationX() + ", " + tile.getTranslationY());
			}
		}
		System.out.println("   " + tiles.getChildCount() + " tile views, " + loaded(tiles) + " loaded, the rest placeholders");
		for (ITMapThemeFOI foi : theme.themeModel.foiarray) {
			System.out.println("   theme FOI " + foi.imgurl + " at " + foi.translateX + ", " + foi.translateY + (foi.foiImage != null ? " (image shown)" : ""));
		}
		for (ITMapMarker marker : ((ITMapmarkerView) root.findViewById(R.id.markerView)).mapMarkers) {
			System.out.println("   marker at " + marker.getTranslateX() + ", " + marker.getTranslateY());
		}
	}

	private static boolean shown(ITMapTheme theme) {
		// False until the theme model exists. After that it is true once every FOI has an image,
		// which includes an empty FOI list, because allMatch is true on an empty stream.
		return theme.themeModel != null && theme.themeModel.foiarray.stream().allMatch(foi -> foi.foiImage != null);
	}

	private static boolean placeholder(ImageView tile) {
		// A tile counts as a placeholder when its drawable was created from R.drawable.emptytile.
		return shadowOf(tile.getDrawable()).getCreatedFromResId() == R.drawable.emptytile;
	}

	private static int loaded(ViewGroup tiles) {
		// Counts the tile views that are not placeholders; the run waits for this count to reach
		// 6.
		int loaded = 0;
		for (int i = 0; i < tiles.getChildCount(); i++) {
			loaded += placeholder((ImageView) tiles.getChildAt(i)) ? 0 : 1;
		}
		return loaded;
	}
}
