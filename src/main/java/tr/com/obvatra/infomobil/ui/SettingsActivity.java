/*
 * Shows two rows for picking the map type and stores the choice in the application object, where
 * the map screens read it: 0 for normal, 1 for satellite. displayMapTypes inflates both rows from
 * the same layout, and their checkboxes work as a pair in which checking one unchecks the other.
 */
package tr.com.obvatra.infomobil.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.InfoMobilApp;
import tr.com.obvatra.infomobil.utility.ConfigureFont;

public class SettingsActivity extends BaseActivity{
    private LayoutInflater inflater;
    private LinearLayout llFilterStatus;
    private CheckBox mapNormalCheckBox;
    private CheckBox mapSatelliteCheckBox;
    private ScrollView svFilter;
    /**
     * Holds whichever row was inflated last; the field is reused for both rows.
     */
    private View convertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initializeActionBar();
        initializeViews();
        // Must be set before displayMapTypes, which inflates both rows with it.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        displayMapTypes();
    }

    private void initializeViews () {
        ivActionBarBack.setVisibility(View.VISIBLE);

        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(R.string.Settings);

        svFilter = (ScrollView) findViewById(R.id.svFilter);
        llFilterStatus = (LinearLayout) findViewById(R.id.llFilterStatus);
    }

    private void configureFonts() {
        // Font Configure
        Typeface typeFace = ConfigureFont.configure(this,"Roboto-Thin.ttf");
        ((TextView)findViewById(R.id.tvFilterMobileStatusHeader)).setTypeface(typeFace);

    }

    private void displayMapTypes() {
        final InfoMobilApp app = (InfoMobilApp) getApplication();

        convertView = inflater.inflate(R.layout.adapter_filter_parameters, null);

        ((TextView)convertView.findViewById(R.id.tvAdpFilter)).setText(R.string.map_normal);

        mapNormalCheckBox = ((CheckBox)convertView.findViewById(R.id.cbFilterGroups));
        mapNormalCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change to checked acts; the setChecked(false) on the other box fires its
                // listener with false, which does nothing, so the two listeners don't call each
                // other endlessly.
                if (isChecked) {
                    mapNormalCheckBox.setChecked(true);
                    mapSatelliteCheckBox.setChecked(false);
                    app.setMapType(0);
                }
            }
        });

        llFilterStatus.addView(convertView);

        // Inflates a fresh row, because the first one is already added to the list.
        convertView = inflater.inflate(R.layout.adapter_filter_parameters, null);

        ((TextView)convertView.findViewById(R.id.tvAdpFilter)).setText(R.string.map_satellite);

        mapSatelliteCheckBox = ((CheckBox)convertView.findViewById(R.id.cbFilterGroups));
        mapSatelliteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mapNormalCheckBox.setChecked(false);
                    mapSatelliteCheckBox.setChecked(true);
                    app.setMapType(1);
                }
            }
        });

        llFilterStatus.addView(convertView);

        // Checking the saved option last fires its listener, which unchecks the other box and
        // writes the same value back.
        if (app.getMapType() == 0)
            mapNormalCheckBox.setChecked(true);
        else
            mapSatelliteCheckBox.setChecked(true);
    }

    @Override
    protected void onBarBackButtonClick() {
        finish();
    }
}
