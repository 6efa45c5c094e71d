/*
 * Shows the progress bar, asks ListVehiclesModel for the vehicles and, when it answers, keeps the
 * cached list in the vehicles field and fills the ListView with licence numbers in the same order.
 * Item taps and the all-vehicles button both read that field, so positions and the encoded extra
 * refer to the list on screen. Errors hide the progress bar and go to the shared error dialog.
 */
package tr.com.obvatra.infomobil.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.BaseError;
import tr.com.obvatra.infomobil.core.IModelListener;
import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.model.ListVehiclesModel;
import tr.com.obvatra.infomobil.service.core.ServiceError;

/**
 * Lists the user's vehicles by licence number. A tap opens that vehicle's map; the action bar opens
 * the map of all vehicles and the settings.
 */
public class ListVehiclesActivity extends BaseActivity {

    private ListVehiclesModel listVehiclesModel;
    private ListView lvVehicles;
    private ProgressBar pbListVehicles;
    /**
     * The list shown, so positions stay valid when another screen refreshes the cache.
     */
    private List<Vehicle> vehicles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_vehicles);

        initializeActionBar();
        customizeActionBar();

        pbListVehicles = (ProgressBar) findViewById(R.id.pbListVehicles);
        lvVehicles = (ListView) findViewById(R.id.lvVehicles);
        // Clicks can only arrive once an adapter exists, and that happens only after vehicles is
        // set.
        lvVehicles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListVehiclesActivity.this, VehicleMapActivity.class);
                // position indexes the held list, which has the same order as the adapter's
                // licence numbers.
                intent.putExtra("Vehicle", vehicles.get(position));
                startActivity(intent);
            }
        });

        listVehiclesModel = new ListVehiclesModel(new IModelListener() {
            @Override
            public void onModelUpdate() {
                pbListVehicles.setVisibility(View.INVISIBLE);
                // The same list object as the cache holds; since setVehicles replaces the list
                // rather than changing it, this reference keeps its contents.
                vehicles = listVehiclesModel.getVehicles();
                List<String> licenceNumbers = new ArrayList<String>();
                for (Vehicle vehicle : vehicles) {
                    licenceNumbers.add(vehicle.getLicenceNumber());
                }
                lvVehicles.setAdapter(new ArrayAdapter<String>(ListVehiclesActivity.this,
                        android.R.layout.simple_list_item_1, licenceNumbers));
            }

            @Override
            public void onModelError(BaseError error) {
                pbListVehicles.setVisibility(View.INVISIBLE);
                // The cast holds because ListVehiclesModel only reports ServiceError values.
                handleError((ServiceError) error);
            }
        });
        // Shown before the request so it covers the whole wait; both callbacks hide it again.
        pbListVehicles.setVisibility(View.VISIBLE);
        listVehiclesModel.updateVehicles();
    }

    private void customizeActionBar() {
        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(R.string.vehicles);

        findViewById(R.id.ivActionBarAllVehicles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to show before the list has loaded.
                if (vehicles != null) {
                    Intent intent = new Intent(ListVehiclesActivity.this, AllVehiclesMapActivity.class);
                    intent.putExtra("VehicleIDs", vehicleIDs(vehicles));
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.ivActionBarSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ListVehiclesActivity.this, SettingsActivity.class));
            }
        });
    }

    /**
     * The "VehicleIDs" extra of AllVehiclesMapActivity: per vehicle licence£latitude£longitude£icon,
     * joined by commas.
     */
    static String vehicleIDs(List<Vehicle> vehicles) {
        // Two vehicles give, for example, "34 ABC 101£41.0422£29.0083£truck.png,34 DEF
        // 102£40.9634£29.0632£car.png"; an empty list gives an empty string. Coordinates are
        // written by Double.toString, so the decimal separator is a dot whatever the locale. No
        // field may contain ',' or '£', since those separate the values.
        StringBuilder ids = new StringBuilder();
        for (Vehicle vehicle : vehicles) {
            // A comma goes before every vehicle but the first.
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(vehicle.getLicenceNumber()).append('£').append(vehicle.getCurrentLatitude())
                    .append('£').append(vehicle.getCurrentLongitude()).append('£').append(vehicle.getIconUri());
        }
        return ids.toString();
    }
}
