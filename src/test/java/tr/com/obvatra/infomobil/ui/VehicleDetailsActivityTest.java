/*
 * Signs in, opens the details screen for vehicle 101 and checks the licence number and the last
 * position date it shows. It then types a start date, clicks the past-locations button, and checks
 * that the started intent carries both dates and the same vehicle.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.domain.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsActivityTest {

    @Test
    public void showsTheVehicleAndOpensItsPastLocations() {
        TestSupport.signIn("demo", "demo123", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleDetailsActivity.class)
                .putExtra("Vehicle", TestSupport.vehicle101());
        VehicleDetailsActivity activity = Robolectric.buildActivity(VehicleDetailsActivity.class, intent).setup().get();
        assertEquals("34 ABC 101", ((TextView) activity.findViewById(R.id.tvDetailLicenceNumber)).getText().toString());
        assertEquals("2026-12-01 08:45", ((TextView) activity.findViewById(R.id.tvDetailLastPositionDate)).getText().toString());

        ((EditText) activity.findViewById(R.id.etStartDate)).setText("2026-12-01 08:10");
        activity.findViewById(R.id.btnShowPastLocations).performClick();
        Intent past = TestSupport.nextStarted(activity, PastLocationsMapActivity.class);
        assertEquals("2026-12-01 08:10", past.getStringExtra("StartDate"));
        assertEquals("2026-12-01 23:59", past.getStringExtra("EndDate"));
        // The vehicle travels as a Parcelable extra, so the id read back proves it survived
        // parcelling.
        assertEquals(101, ((Vehicle) past.getParcelableExtra("Vehicle")).getVehicleId());
    }
}
