/*
 * Reads the Vehicle extra, shows it in the action bar and three detail labels, and prefills the
 * interval fields with the day of the last position, from 00:00 to 23:59. The show button passes
 * the vehicle and both field texts, as typed, to PastLocationsMapActivity; the back arrow closes
 * the screen.
 */
package tr.com.obvatra.infomobil.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.domain.Vehicle;

/**
 * Shows the "Vehicle" extra's details and asks for the interval of its past locations, by default
 * the whole day of its last position.
 */
public class VehicleDetailsActivity extends BaseActivity {

    private Vehicle vehicle;
    private EditText etStartDate;
    private EditText etEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details);

        vehicle = getIntent().getParcelableExtra("Vehicle");

        initializeActionBar();
        ivActionBarBack.setVisibility(View.VISIBLE);
        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(vehicle.getLicenceNumber());

        ((TextView) findViewById(R.id.tvDetailLicenceNumber)).setText(vehicle.getLicenceNumber());
        ((TextView) findViewById(R.id.tvDetailPosition)).setText(vehicle.getCurrentLatitude() + ", " + vehicle.getCurrentLongitude());
        ((TextView) findViewById(R.id.tvDetailLastPositionDate)).setText(vehicle.getLastPositionDate());

        // Today when the date is missing or unreadable.
        Date lastPositionDate;
        try {
            // Locale.US keeps parsing independent of the default locale that LocalizationManager
            // sets; an empty date, which Vehicle gives for a missing key, throws ParseException
            // here.
            lastPositionDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(vehicle.getLastPositionDate());
        } catch (ParseException e) {
            lastPositionDate = new Date();
        }
        // Only the day is kept: a last position at 14:27 on day D fills D 00:00 and D 23:59, the
        // same pattern WSGetLightPositionsBetweenInterval expects.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(lastPositionDate);
        etStartDate = (EditText) findViewById(R.id.etStartDate);
        etStartDate.setText(day + " 00:00");
        etEndDate = (EditText) findViewById(R.id.etEndDate);
        etEndDate.setText(day + " 23:59");

        findViewById(R.id.btnShowPastLocations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VehicleDetailsActivity.this, PastLocationsMapActivity.class);
                intent.putExtra("Vehicle", vehicle);
                // Read at click time, so any edits the user made are sent.
                intent.putExtra("StartDate", etStartDate.getText().toString());
                intent.putExtra("EndDate", etEndDate.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onBarBackButtonClick() {
        // finish returns to the screen that opened this one.
        finish();
    }
}
