/*
 * Opens the all-vehicles map with two encoded vehicles and checks several things: the service
 * answer replaces the stale position, the camera frames both markers, and the licence button
 * toggles wider label icons. It also checks that a refresh follows each minute, and that a refresh
 * answering after destruction leaves no timer pending.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tr.com.obvatra.infomobil.R;

@RunWith(RobolectricTestRunner.class)
public class AllVehiclesMapActivityTest {

    @Test
    public void fitsOneMarkerPerVehicleTogglesLabelsAndRefreshesEachMinute() {
        TestSupport.signIn("demo", "demo123", false);
        TestSupport.grantPermissions();
        // An old position for the first vehicle: the service's answer replaces it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllVehiclesMapActivity.class)
                .putExtra("VehicleIDs", "34 ABC 101£40.5£28.5£truck.png,34 DEF 102£40.9634£29.0632£car.png");
        ActivityController<AllVehiclesMapActivity> controller = Robolectric.buildActivity(AllVehiclesMapActivity.class, intent).setup();
        AllVehiclesMapActivity activity = controller.get();
        GoogleMap map = TestSupport.map(activity);
        // Marker 0 counts as refreshed only once it sits at the service's position, not at the
        // stale 40.5, 28.5 from the extra.
        TestSupport.waitFor(() -> map.getMarkers().size() == 2
                && map.getMarkers().get(0).getPosition().equals(new LatLng(41.0422, 29.0083)));
        assertEquals(new LatLng(40.9634, 29.0632), map.getMarkers().get(1).getPosition());
        LatLng target = map.getCameraPosition().target;
        // A target strictly between both vehicles and a zoom between 9 and 15 mean the camera fits
        // the two markers rather than just one.
        assertTrue(target.latitude > 40.9634 && target.latitude < 41.0422);
        assertTrue(target.longitude > 29.0083 && target.longitude < 29.0632);
        assertTrue(map.getCameraPosition().zoom > 9 && map.getCameraPosition().zoom < 15);

        int iconWidth = map.getMarkers().get(0).getIcon().getBitmap().getWidth();
        activity.findViewById(R.id.btnLicenceNumbers).performClick();
        // With labels on, the icon bitmap is five times wider; the second click restores the plain
        // icon width.
        assertEquals(iconWidth * 5, map.getMarkers().get(0).getIcon().getBitmap().getWidth());
        activity.findViewById(R.id.btnLicenceNumbers).performClick();
        assertEquals(iconWidth, map.getMarkers().get(0).getIcon().getBitmap().getWidth());

        Marker before = map.getMarkers().get(0);
        // Advances the main looper's clock by one minute to fire the refresh timer; a new Marker
        // object for vehicle 0 shows the markers were redrawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        TestSupport.waitFor(() -> map.getMarkers().size() == 2 && map.getMarkers().get(0) != before);

        // A refresh that answers after the user has closed the screen draws nothing and schedules
        // no next one.
        Runnable answer = TestSupport.holdRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        controller.pause().stop().destroy();
        answer.run();
        // The timer runnable must not be queued again on the destroyed activity's handler.
        assertFalse(activity.timerHandler.hasCallbacks(activity.timerRunnable));
    }
}
