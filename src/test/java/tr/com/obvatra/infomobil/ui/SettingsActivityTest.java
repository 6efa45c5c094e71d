/*
 * Checks that choosing the satellite map in settings is stored on the application, is restored by
 * a new settings screen and is applied by the vehicle map. The choices are checkboxes in the rows
 * under llFilterStatus, and they act as a single choice. Row 0 starts checked, and checking row 1
 * unchecks it.
 */
package tr.com.obvatra.infomobil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.InfoMobilApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Returns the checkbox inside the given row; rows are counted from 0 in layout order.
     */
    private static CheckBox box(SettingsActivity activity, int row) {
        LinearLayout rows = activity.findViewById(R.id.llFilterStatus);
        return rows.getChildAt(row).findViewById(R.id.cbFilterGroups);
    }

    @Test
    public void satelliteChoiceIsStoredAndReadByTheMaps() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(box(settings, 0).isChecked());
        box(settings, 1).performClick();
        // Row 1 is stored as map type 1 on the application. The map screen later shows
        // MAP_TYPE_SATELLITE, so this stored value is what that screen reads.
        assertEquals(1, ((InfoMobilApp) settings.getApplication()).getMapType());
        assertFalse(box(settings, 0).isChecked());

        // A second settings instance must restore row 1 as checked, which proves the choice
        // outlives the first instance.
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(box(again, 1).isChecked());
        assertFalse(box(again, 0).isChecked());

        TestSupport.signIn("demo", "demo123", false);
        TestSupport.grantPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleMapActivity.class)
                .putExtra("Vehicle", TestSupport.vehicle101());
        GoogleMap map = TestSupport.map(Robolectric.buildActivity(VehicleMapActivity.class, intent).setup().get());
        // The map type is applied only once the map is ready, so the test waits for it.
        TestSupport.waitFor(() -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE);
    }
}
