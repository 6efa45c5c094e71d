/*
 * Opens the past-locations map for vehicle 101 with a start and an end date, then checks what the
 * map draws. A range that has recorded positions gives a route polyline with a marker at each end.
 * A range with none gives an alert whose OK button finishes the activity. Both tests need a
 * session and the granted permissions before the activity is built, so those come from the @Before
 * step.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tr.com.obvatra.infomobil.R;

@RunWith(RobolectricTestRunner.class)
public class PastLocationsMapActivityTest {

    @Before
    public void signIn() {
        TestSupport.signIn("demo", "demo123", false);
        TestSupport.grantPermissions();
    }

    /**
     * Runs create, start and resume with the vehicle and both date strings as extras, and returns
     * the resumed activity.
     */
    private PastLocationsMapActivity open(String startDate, String endDate) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PastLocationsMapActivity.class)
                .putExtra("Vehicle", TestSupport.vehicle101()).putExtra("StartDate", startDate).putExtra("EndDate", endDate);
        return Robolectric.buildActivity(PastLocationsMapActivity.class, intent).setup().get();
    }

    @Test
    public void drawsTheRouteWithStartAndFinishMarkers() {
        GoogleMap map = TestSupport.map(open("2026-12-01 08:10", "2026-12-01 23:59"));
        // The route is drawn only after the location request answers, so the looper is pumped
        // until a polyline appears.
        TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
        PolylineOptions route = map.getPolylines().get(0);
        assertEquals(3, route.getPoints().size());
        // Two markers are expected. The first sits on the route's first point, and the second on
        // the same coordinates the vehicle map shows for vehicle 101.
        assertEquals(2, map.getMarkers().size());
        assertEquals(route.getPoints().get(0), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(41.0422, 29.0083), map.getMarkers().get(1).getPosition());
    }

    @Test
    public void emptyRangeShowsTheDialogWhoseOkClosesTheScreen() {
        PastLocationsMapActivity activity = open("2026-11-01 00:00", "2026-11-01 23:59");
        // The dialog appears only after the empty answer has been handled on the looper.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.seciliTarihteKonumBilgisiYok), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking OK finishes the activity; waitFor pumps the looper until that click's work has
        // run.
        TestSupport.waitFor(activity::isFinishing);
    }
}
