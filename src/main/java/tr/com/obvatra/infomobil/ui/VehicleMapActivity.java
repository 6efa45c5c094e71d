/*
 * Setup runs in a fixed order. onCreate requests any missing permissions, and only when every one
 * is granted does onRequestPermissionsResult call setupMap; a denial shows a toast and finishes
 * the screen. setupMap loads the map asynchronously, and onMapReady stores googleMap, draws the
 * marker, centers the camera and schedules the first refresh. The marker, camera and traffic
 * methods all check googleMap for null, because it stays null until that callback. The vehicle
 * field is replaced by each successful WSGetVehicle response and read by the marker, camera and
 * details actions.
 */
package tr.com.obvatra.infomobil.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.InfoMobilApp;
import tr.com.obvatra.infomobil.domain.Vehicle;
import tr.com.obvatra.infomobil.map.TrafficTileSource;
import tr.com.obvatra.infomobil.service.core.IWebServiceListener;
import tr.com.obvatra.infomobil.service.core.ServiceError;
import tr.com.obvatra.infomobil.service.request.WSGetVehicle;

/**
 * Map of the single vehicle passed in the "Vehicle" extra. It refreshes the vehicle's position
 * every 30 s while the screen is in the foreground and can toggle a traffic tile overlay.
 */
public class VehicleMapActivity extends BaseActivity {

    /**
     * Starts as the Parcelable from the "Vehicle" extra and is replaced by a new Vehicle built
     * from each successful refresh response.
     */
    private Vehicle vehicle;
    private MapFragment mapFragment = null;
    private GoogleMap googleMap;
    /**
     * The single marker for this vehicle, kept so that the next update can remove it before adding
     * a fresh one.
     */
    private Marker vehicleMarker;

    private ImageView ivActionBarScrollToMe;
    private ImageView ivActionBarRefresh;
    private ImageView ivActionBarScrollToVehicle;
    private ImageView ivActionBarShowTraffic;
    private ProgressBar progressBar;

    /**
     * The only request code that onRequestPermissionsResult handles; results under any other code
     * are ignored.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Both must be granted or the screen closes. Coarse location is not requested here, although
     * the my-location layer and scroll-to-me also accept it.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TrafficTileSource trafficTileSource;

    /**
     * Format string with three %d slots, which getTileUrl fills in the order zoom, x, y.
     */
    String trafficBaseURL = "http://map.be-mobile.be/customer/infotech/tr/los/%d/%d/%d.png";
    TileProvider googleMapTileProvider;
    TileOverlay googleMapTileOverlay;
    boolean isTrafficEnabled = false;
    /**
     * 30 000 ms, counted from the answer of one refresh to the start of the next, not from the
     * start of the previous one.
     */
    private static final long TIMER_INTERVAL = 1000 * 30;
    /**
     * Created on the main thread with the activity, so posted refreshes run on the main thread and
     * may update views and the map directly.
     */
    Handler timerHandler = new Handler();
    /**
     * Set in onResume and cleared in onPause; both refresh callbacks read it to decide whether to
     * schedule another run.
     */
    private boolean isInForeground = false;
    /**
     * The next run is scheduled only when the request answers, success or error, and the screen is
     * still in the foreground, so a slow request delays the next one rather than stacking them.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run sends one WSGetVehicle request for the current vehicle id and keeps the
            // progress bar visible until it answers.
            progressBar.setVisibility(View.VISIBLE);
            new WSGetVehicle(vehicle.getVehicleId(), new IWebServiceListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Log.d("REFRESH", "update");
                    progressBar.setVisibility(View.INVISIBLE);
                    // The whole object is rebuilt from the response, so the marker, the camera and
                    // any details screen opened afterwards use the refreshed data.
                    vehicle = new Vehicle(jsonObject);
                    addUpdateVehicleMarker();
                    LatLng latlng = new LatLng(vehicle.getCurrentLatitude(), vehicle.getCurrentLongitude());
                    moveToCamera(latlng);
                    // Pending runs are removed first, so a manual refresh queued while this
                    // request was in flight does not leave two runs scheduled.
                    timerHandler.removeCallbacks(timerRunnable);
                    if (isInForeground)
                        timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
                }

                @Override
                public void onError(ServiceError serviceError) {
                    Log.d("REFRESH", "update");
                    progressBar.setVisibility(View.INVISIBLE);
                    timerHandler.removeCallbacks(timerRunnable);
                    if (isInForeground)
                        timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
                }
            }).execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_map);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        checkPermissions();

        shouldUpdateLocation = true;
        isTrafficEnabled = false;

        Intent intent = getIntent();
        vehicle = intent.getParcelableExtra("Vehicle");

        initializeActionBar();
        customizeActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        // Before the map is ready, onMapReady schedules the first refresh.
        if (googleMap != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        // Pending runs are removed here. A request already in flight still answers, but its
        // callback then sees isInForeground as false and does not reschedule.
        timerHandler.removeCallbacks(timerRunnable);
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.mapfragment);

        // onMapReady arrives asynchronously, and everything that needs the map waits for it
        // because googleMap is assigned only inside it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                VehicleMapActivity.this.googleMap = googleMap;

                // A map type of 1 from the application gives the satellite map; any other value
                // gives the normal map.
                if (((InfoMobilApp) getApplication()).getMapType() == 1) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                addUpdateVehicleMarker();
                LatLng latLng = new LatLng(vehicle.getCurrentLatitude(), vehicle.getCurrentLongitude());
                moveToCamera(latLng);

                // The my-location layer is turned on when either fine or coarse location is
                // granted, and off only when both are missing.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(false);
                } else {
                    googleMap.setMyLocationEnabled(true);
                }

                // The first refresh is scheduled 30 s after the map is ready. Removing pending
                // runs first keeps only one run queued.
                timerHandler.removeCallbacks(timerRunnable);
                timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
            }
        });
    }

    /**
     * Only the previous marker is removed, so a traffic overlay stays. Before the map is ready this
     * does nothing; onMapReady draws the marker.
     */
    private void addUpdateVehicleMarker() {
        if (googleMap == null)
            return;

        if (null != vehicleMarker)
            vehicleMarker.remove();

        // The icon name is lower-cased with Locale.ENGLISH so that, for example, "CAR_ICON.png"
        // becomes "car_icon.png" even under a Turkish default locale, where "I" would become a
        // dotless "ı". The ".png" is then removed, giving "car_icon" as the drawable name.
        String vehicleIconSource = vehicle.getIconUri();
        String vehicleIconUri = vehicleIconSource.toLowerCase(Locale.ENGLISH);
        vehicleIconUri = vehicleIconUri.replace(".png", "");

        // getIdentifier returns 0 when no drawable has that name; the bitmap is then null and the
        // marker keeps the default icon.
        int resourceId = getResources().getIdentifier(
                vehicleIconUri, "drawable", getPackageName());

        Bitmap vehicleBitmap = BitmapFactory.decodeResource(getResources(), resourceId);

        LatLng vehiclePosition = new LatLng(vehicle.getCurrentLatitude(), vehicle.getCurrentLongitude());

        // The marker title is the licence number, and showInfoWindow opens it at once so the plate
        // is visible without a tap.
        vehicleMarker = this.googleMap.addMarker(new MarkerOptions().position(
                vehiclePosition).icon(
                vehicleBitmap == null ? null : BitmapDescriptorFactory.fromBitmap(vehicleBitmap))
                .title(vehicle.getLicenceNumber()));

        vehicleMarker.showInfoWindow();
    }

    @Override
    protected void onBarBackButtonClick() {
        finish();
    }

    /**
     * Runs after initializeActionBar in onCreate and uses the inherited ivActionBarBack and
     * tvActionBarTitle, then wires this screen's own action bar buttons.
     */
    private void customizeActionBar() {
        ivActionBarBack.setVisibility(View.VISIBLE);

        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(vehicle.getLicenceNumber());

        ivActionBarScrollToMe = (ImageView) findViewById(R.id.ivActionBarScrollToMe);
        ivActionBarScrollToMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleMapActivity.this.onScrollToMeClicked();
            }
        });

        ivActionBarRefresh = (ImageView) findViewById(R.id.ivActionBarRefresh);
        ivActionBarRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleMapActivity.this.onRefreshClicked();
            }
        });

        ivActionBarScrollToVehicle = (ImageView) findViewById(R.id.ivActionBarScrollToVehicle);
        ivActionBarScrollToVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleMapActivity.this.onScrollToVehicleClicked();
            }
        });

        ivActionBarShowTraffic = (ImageView) findViewById(R.id.ivActionBarShowTraffic);

        // The traffic button gets a click listener only when this string is exactly "YES".
        // Otherwise the button is hidden, and enableTraffic and disableTraffic are never reached.
        String trafficInfoEnabled = getString(R.string.trafficInfoEnabled);

        if (trafficInfoEnabled.equals("YES")) {
            ivActionBarShowTraffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VehicleMapActivity.this.onShowTrafficClicked();
                }
            });
        } else
            ivActionBarShowTraffic.setVisibility(View.GONE);

        ImageView ivActionBarVehicleDetails = (ImageView) findViewById(R.id.ivActionBarVehicleDetails);
        ivActionBarVehicleDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VehicleMapActivity.this.displayVehicleDetailsClicked();
            }
        });
    }

    /**
     * Replaces any pending timed run with an immediate one. That run reschedules itself 30 s after
     * its response, so a manual refresh restarts the interval.
     */
    public void onRefreshClicked() {
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Returns silently when neither location permission is held. Otherwise it centers on the fused
     * provider's last known location from the inherited mGoogleApiClient, and does nothing if that
     * location is null.
     */
    private void onScrollToMeClicked() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
        if (null != lastLocation) {
            LatLng latLong = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            moveToCamera(latLong);
        }
    }

    /**
     * Redraws the marker from the last fetched vehicle data and centers on it, without sending a
     * new request.
     */
    private void onScrollToVehicleClicked() {
        addUpdateVehicleMarker();
        LatLng latLong = new LatLng(vehicle.getCurrentLatitude(), vehicle.getCurrentLongitude());
        moveToCamera(latLong);

    }

    /**
     * Forwards the most recently fetched vehicle under the same "Vehicle" key, so details reflect
     * the last refresh rather than the starting intent.
     */
    private void displayVehicleDetailsClicked() {
        if (vehicle != null) {
            Intent intent = new Intent(this, VehicleDetailsActivity.class);
            intent.putExtra("Vehicle", vehicle);
            startActivity(intent);
        }
    }

    /**
     * Only missing permissions are requested. When none is missing, it calls
     * onRequestPermissionsResult itself with all-granted results, so setupMap is reached through
     * one path either way.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Any single denial closes the screen. The loop runs from the last entry, so when
                // both permissions are denied the toast names WRITE_EXTERNAL_STORAGE.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // close this screen if one permission is not granted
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

    private void onShowTrafficClicked() {
        if (!isTrafficEnabled)
            enableTraffic();
        else
            disableTraffic();

    }

    private void enableTraffic() {
        // googleMap is null until onMapReady, so a traffic tap before then does nothing.
        if (googleMap == null)
            return;
        isTrafficEnabled = true;
        ivActionBarShowTraffic.setImageResource(R.drawable.trafik_active);

        // A provider is built only while no overlay exists. Because disableTraffic nulls the
        // overlay, each re-enable builds a new provider.
        if (null == googleMapTileOverlay) {
            // Tiles are 256 by 256 pixels. For zoom 14, x 9300 and y 6000, the three slots of
            // trafficBaseURL are filled with 14, 9300 and 6000 in that order.
            googleMapTileProvider = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    String s = String.format(trafficBaseURL, zoom, x, y);
                    try {
                        return new URL(s);
                    } catch (MalformedURLException e) {
                        // A string that cannot form a URL throws AssertionError instead of
                        // returning null, which UrlTileProvider would treat as no tile.
                        throw new AssertionError(e);
                    }

                }

                private boolean checkTileExists(int x, int y, int zoom) {
                    int minZoom = 12;
                    int maxZoom = 16;

                    return ((zoom >= minZoom) && (zoom <= maxZoom));
                }
            };
        }

        try {
            googleMapTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(googleMapTileProvider));
        } catch (Exception e) {
            // failures to add the overlay are ignored
        }
    }

    /**
     * Resets the icon and the flag even when no overlay was ever added, and removes the overlay
     * only if one exists.
     */
    private void disableTraffic() {
        ivActionBarShowTraffic.setImageResource(R.drawable.trafik_default);

        isTrafficEnabled = false;
        if (null != googleMapTileOverlay) {
            googleMapTileOverlay.remove();
            googleMapTileOverlay = null;
        }
    }

    /**
     * Jumps without animation to the point at zoom level 15; before the map is ready it does
     * nothing.
     */
    void moveToCamera(LatLng latlng) {
        if (googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latlng, 15);
            googleMap.moveCamera(cameraUpdate);
        }
    }
}
