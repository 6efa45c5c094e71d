/*
 * Signs in against the StubServer, opens the vehicle list and checks that it fills with the two
 * licence numbers the service returns. It then checks that a row click, the all-vehicles icon and
 * the settings icon each start the expected screen. Each check reads and removes the intent the
 * list activity started last, so every click must be followed by exactly one such read, in this
 * order.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.domain.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class ListVehiclesActivityTest {

    @Test
    public void showsTheUsersVehiclesAndOpensTheirScreens() {
        TestSupport.signIn("demo", "demo123", false);
        ListVehiclesActivity activity = Robolectric.setupActivity(ListVehiclesActivity.class);
        ListView list = activity.findViewById(R.id.lvVehicles);
        // The adapter is set only after the vehicle request answers on another thread, so the
        // looper is pumped until the adapter exists.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("34 ABC 101", list.getAdapter().getItem(0));
        assertEquals("34 DEF 102", list.getAdapter().getItem(1));

        // Position 1 is the second row, so the started map screen must carry the vehicle with id
        // 102.
        list.performItemClick(null, 1, 1);
        Vehicle vehicle = TestSupport.nextStarted(activity, VehicleMapActivity.class).getParcelableExtra("Vehicle");
        assertEquals(102, vehicle.getVehicleId());

        activity.findViewById(R.id.ivActionBarAllVehicles).performClick();
        Intent allVehicles = TestSupport.nextStarted(activity, AllVehiclesMapActivity.class);
        // Each vehicle's licence, latitude, longitude and icon file are joined by "£", and the
        // vehicles are joined by commas in list order.
        assertEquals("34 ABC 101£41.0422£29.0083£truck.png,34 DEF 102£40.9634£29.0632£car.png",
                allVehicles.getStringExtra("VehicleIDs"));

        activity.findViewById(R.id.ivActionBarSettings).performClick();
        TestSupport.nextStarted(activity, SettingsActivity.class);
    }
}
