/*
 * Draws the route one vehicle took between the StartDate and EndDate intent extras. onCreate reads
 * the Vehicle extra for the title and checks permissions; once all are granted, setupMap waits for
 * the map, applies the stored map type and calls drawRoute. drawRoute asks the light-positions
 * service for that interval and, on success, draws a red line through the points, marks the first
 * and last one and fits the camera to them. With no points a dialog is shown instead, and a
 * progress bar stays visible from the request until its answer or failure.
 */
package tr.com.obvatra.infomobil.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.InfoMobilApp;
import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.request.WSGetLightPositionsBetweenInterval;

public class PastLocationsMapActivity extends BaseActivity  {

    private GoogleMap map = null;
    /**
     * Visible while the positions request runs; each answer path of the listener hides it again.
     */
    private ProgressBar progressBar;
    /**
     * Vehicle passed in the intent; its licence number is the title and it is sent with the
     * request.
     */
    private Vehicle vehicle;

    /**
     * Padding in pixels between the route's box and the map edges.
     */
    private static final int PADDING = 120;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Both must be granted before the map is set up; denying either closes the screen.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_locations_map);
        progressBar = (ProgressBar) findViewById(R.id.pbPastLocations);

        this.vehicle = getIntent().getParcelableExtra("Vehicle");
        initializeActionBar();
        customizeActionBar();

        // The map and the route are set up only after this check succeeds, either directly or
        // through the permission dialog.
        checkPermissions();
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // A stored map type of 1 selects satellite, any other value the normal map.
                if (((InfoMobilApp)getApplication()).getMapType() == 1) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                // Called from here so that map is already set when markers and the line are added.
                drawRoute();
            }
        });
    }

    private void drawRoute() {
        // Shows the progress bar, then sends the vehicle and the StartDate and EndDate strings, as
        // they came in the intent, to the light-positions service, whose listener handles the
        // answer.
        progressBar.setVisibility(View.VISIBLE);

        // Get light positions
        WSGetLightPositionsBetweenInterval locations = new WSGetLightPositionsBetweenInterval(vehicle, getIntent().getStringExtra("StartDate"), getIntent().getStringExtra("EndDate"), new IWebServiceListener() {
            @Override
            public void onSuccess(JSONObject data) {
                PastLocationsMapActivity.this.progressBar.setVisibility(View.INVISIBLE);

                ArrayList<LatLng> points = new ArrayList<LatLng>();
                try {
                    // Each element of dataLightPosition needs numeric latitude and longitude; a
                    // missing key or bad value throws and ends the loop early.
                    JSONArray locations = data.getJSONArray("dataLightPosition");
                    for (int j=0; j<locations.length(); j++) {

                        JSONObject location = locations.getJSONObject(j);

                        // latlng
                        double lat = location.getDouble("latitude");
                        double lng = location.getDouble("longitude");
                        LatLng pos = new LatLng(lat,lng);

                        points.add(pos);
                        // set marker for start and finish position
                        if (j==0) {
                            // The first point gets the start icon and only the last gets the
                            // finish icon through the else branch, so a route with one point shows
                            // only the start marker.
                            Bitmap startIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_oval_start_small);
                            map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromBitmap(startIcon)));

                        }
                        else if (j==(locations.length()-1)) {
                            Bitmap finishIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_oval_finish_small);
                            map.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromBitmap(finishIcon)));


                        }
                    }

                    if (points.size() > 0) {
                        // Drawing lines
                        PolylineOptions lineOptions = new PolylineOptions().addAll(points).width(20).color(Color.argb(255, 240, 0, 0));
                        // The line is 20 px wide, opaque red, and joins the points in the order
                        // the service returned them.
                        map.addPolyline(lineOptions);

                        // Zoom to points
                        LatLngBounds bounds = new LatLngBounds(points.get(0), points.get(0));
                        // The box starts as the first point alone and grows to include each later
                        // point; points (41.0, 29.0) and (41.1, 28.9) give a box from (41.0, 28.9)
                        // to (41.1, 29.0).
                        for(int i=1; i<points.size(); i++) {
                            bounds = bounds.including(points.get(i));
                        }
                        markerUpdateZoom(bounds);

                    }
                    else {
                        // show dialog message
                        AlertDialog.Builder builder = new AlertDialog.Builder(PastLocationsMapActivity.this,R.style.CustomDialogTheme);
                        // With no positions the user is told; OK closes this screen, while the
                        // negative button or cancelling only dismisses the dialog and leaves an
                        // empty map.
                        builder.setMessage(R.string.seciliTarihteKonumBilgisiYok);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.no), null);
                        builder.setCancelable(true);

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    // On a JSON error the progress bar is hidden; markers added before the bad
                    // element stay, but no line or zoom is applied.
                    e.printStackTrace();
                    PastLocationsMapActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onError(ServiceError error) {
                // A service failure only hides the progress bar; the map stays empty and nothing
                // is retried.
                PastLocationsMapActivity.this.progressBar.setVisibility(View.INVISIBLE);
            }
        });
        locations.execute();
    }

    private void markerUpdateZoom(LatLngBounds bounds) {
        if (this.map!=null)
        {
            // Uses the screen size as the map size, so the update can be built without waiting for
            // the map view's layout.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, PADDING);
            this.map.animateCamera(cu);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    private void customizeActionBar(){
        ivActionBarBack.setVisibility(View.VISIBLE);
        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(vehicle.getLicenceNumber());
    }

    @Override
    protected void onBarBackButtonClick() {
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Stops at the first denied permission found from the end of the list, shows its
                // name and closes the screen.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // exit the app if one permission is not granted
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                // all permissions were granted
                setupMap();
                break;
        }
    }

    /**
     * When nothing is missing it feeds an all-granted result to onRequestPermissionsResult itself,
     * so setupMap starts from there in both cases.
     */
    protected void checkPermissions() {
        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

}
