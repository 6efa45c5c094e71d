/*
 * Tests the single-vehicle map screen. It must place one marker titled with the licence number,
 * centre the camera on it at zoom 15, and refresh it on a button click and again after 30 seconds
 * of looper time. It must stop that timer while paused, use the default marker for an icon that
 * has no drawable, move the camera to the user or the vehicle, toggle the traffic overlay and open
 * the details screen. Each test signs in and loads vehicle 101 first. Tests that need the map
 * grant permissions before opening the screen; without them the screen asks and closes on denial.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.domain.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class VehicleMapActivityTest {

    /**
     * The vehicle that start puts in the intent; a test may replace it before opening the screen.
     */
    private Vehicle vehicle;

    @Before
    public void signIn() {
        TestSupport.signIn("demo", "demo123", false);
        vehicle = TestSupport.vehicle101();
    }

    private VehicleMapActivity open() {
        return start().get();
    }

    /**
     * Runs create, start and resume and returns the controller, so tests can pause and resume the
     * activity later.
     */
    private ActivityController<VehicleMapActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleMapActivity.class).putExtra("Vehicle", vehicle);
        return Robolectric.buildActivity(VehicleMapActivity.class, intent).setup();
    }

    /**
     * Fails unless there is exactly one marker; each redraw replaces the marker instead of adding
     * one.
     */
    private static Marker onlyMarker(GoogleMap map) {
        assertEquals(1, map.getMarkers().size());
        return map.getMarkers().get(0);
    }

    @Test
    public void showsTheVehicleAndRefreshesItFromTheService() {
        TestSupport.grantPermissions();
        VehicleMapActivity activity = open();
        GoogleMap map = TestSupport.map(activity);
        TestSupport.waitFor(() -> !map.getMarkers().isEmpty());
        Marker marker = onlyMarker(map);
        assertEquals("34 ABC 101", marker.getTitle());
        assertEquals(new LatLng(41.0422, 29.0083), marker.getPosition());
        assertEquals(marker.getPosition(), map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertTrue(map.isMyLocationEnabled());

        activity.findViewById(R.id.ivActionBarRefresh).performClick();
        // A refresh puts a new marker object at the same place, so the check compares identity,
        // not position.
        TestSupport.waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != marker);
        Marker refreshed = onlyMarker(map);
        // Advancing 30 seconds lets the timer runnable trigger another refresh without a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestSupport.waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != refreshed);
        assertEquals(new LatLng(41.0422, 29.0083), onlyMarker(map).getPosition());
    }

    @Test
    public void leavingStopsTheRefreshAndComingBackStartsItAgain() {
        TestSupport.grantPermissions();
        ActivityController<VehicleMapActivity> controller = start();
        VehicleMapActivity activity = controller.get();
        GoogleMap map = TestSupport.map(activity);
        TestSupport.waitFor(() -> !map.getMarkers().isEmpty());
        controller.pause();
        // Pausing removes the timer runnable from the handler, and resuming posts it again.
        assertFalse(activity.timerHandler.hasCallbacks(activity.timerRunnable));
        controller.resume();
        assertTrue(activity.timerHandler.hasCallbacks(activity.timerRunnable));
        // A refresh that answers after the user has left schedules no next one.
        Runnable answer = TestSupport.holdRequests();
        activity.findViewById(R.id.ivActionBarRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        Marker before = onlyMarker(map);
        answer.run();
        // The held answer still redraws the marker, but no next timer run is scheduled while the
        // activity is paused.
        assertNotSame(before, onlyMarker(map));
        assertFalse(activity.timerHandler.hasCallbacks(activity.timerRunnable));
    }

    @Test
    public void aVehicleIconWithoutItsDrawableGetsTheDefaultMarker() throws Exception {
        // The JSON carries only the fields the marker needs, and "tractor.png" has no matching
        // drawable.
        JSONObject json = new JSONObject().put("vehicleId", 101).put("licenceNumber", "34 ABC 101").put("iconUri", "tractor.png")
                .put("currentLatitude", 41.0422).put("currentLongitude", 29.0083);
        vehicle = new Vehicle(json);
        TestSupport.grantPermissions();
        GoogleMap map = TestSupport.map(open());
        TestSupport.waitFor(() -> !map.getMarkers().isEmpty());
        // A null icon means the marker uses the default marker.
        assertNull(onlyMarker(map).getIcon());
    }

    @Test
    public void scrollsToMeAndToTheVehicle() {
        TestSupport.grantPermissions();
        // A GPS fix at 40.99, 29.02 stamped with the current time; it is set as the last known
        // location before the screen opens, so the scroll-to-me button finds it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.99);
        here.setLongitude(29.02);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        VehicleMapActivity activity = open();
        GoogleMap map = TestSupport.map(activity);
        TestSupport.waitFor(() -> !map.getMarkers().isEmpty());

        activity.findViewById(R.id.ivActionBarScrollToMe).performClick();
        // The camera is asserted right after the click, so the move has already completed here.
        assertEquals(new LatLng(40.99, 29.02), map.getCameraPosition().target);
        activity.findViewById(R.id.ivActionBarScrollToVehicle).performClick();
        assertEquals(new LatLng(41.0422, 29.0083), map.getCameraPosition().target);
    }

    @Test
    public void trafficOverlayTurnsOnAndOffAndDetailsOpen() {
        TestSupport.grantPermissions();
        VehicleMapActivity activity = open();
        GoogleMap map = TestSupport.map(activity);
        TestSupport.waitFor(() -> !map.getMarkers().isEmpty());

        activity.findViewById(R.id.ivActionBarShowTraffic).performClick();
        // Turning traffic on adds exactly one tile overlay.
        assertEquals(1, map.getTileOverlays().size());
        // Redrawing the vehicle keeps the overlay.
        activity.findViewById(R.id.ivActionBarScrollToVehicle).performClick();
        onlyMarker(map);
        assertEquals(1, map.getTileOverlays().size());
        activity.findViewById(R.id.ivActionBarShowTraffic).performClick();
        assertTrue(map.getTileOverlays().isEmpty());

        activity.findViewById(R.id.ivActionBarVehicleDetails).performClick();
        Vehicle shown = TestSupport.nextStarted(activity, VehicleDetailsActivity.class).getParcelableExtra("Vehicle");
        assertEquals("34 ABC 101", shown.getLicenceNumber());
    }

    @Test
    public void buttonsWaitForTheMapAndADeniedPermissionClosesTheScreen() {
        // No permissions are granted here, so the screen asks for them and the map is not ready
        // yet.
        VehicleMapActivity activity = open();
        // The map waits for the permission answer; the vehicle buttons meanwhile do not crash.
        activity.findViewById(R.id.ivActionBarScrollToVehicle).performClick();
        activity.findViewById(R.id.ivActionBarRefresh).performClick();
        // The progress bar hiding shows that the refresh asked for before the map existed has
        // ended without using it.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == android.view.View.INVISIBLE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Answers request code 1 with every asked permission denied, which must finish the
        // activity and leave my-location off.
        activity.onRequestPermissionsResult(1, asked, results);
        assertTrue(activity.isFinishing());
        assertFalse(TestSupport.map(activity).isMyLocationEnabled());
    }
}
