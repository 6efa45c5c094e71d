/*
 * Shows every vehicle from the list model as a marker on a Google map and refreshes the markers
 * once a minute while the screen is in the foreground. onCreate checks permissions, which leads to
 * setupMap once all are granted, and starts the first model update. Each successful update writes
 * the vehicle list into the intent's VehicleIDs extra and calls setupMap again. setupMap waits for
 * the map, applies the app's map type, rebuilds the markers from that extra and fits the camera to
 * them. The timer runnable, onResume and onPause keep at most one refresh pending, and the licence
 * button switches between plain icons and icons captioned with text.
 */
package tr.com.obvatra.infomobil.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tr.com.obvatra.infomobil.R;
import tr.com.obvatra.infomobil.core.BaseActivity;
import tr.com.obvatra.infomobil.core.BaseError;
import tr.com.obvatra.infomobil.core.IModelListener;
import tr.com.obvatra.infomobil.core.InfoMobilApp;
import tr.com.obvatra.infomobil.model.ListVehiclesModel;

public class AllVehiclesMapActivity extends BaseActivity {

    /**
     * When true, markers are drawn through createTextBitmap so the first field of each vehicle
     * entry appears under its icon; the action bar button flips it.
     */
    private boolean displayLicenceNumbers = false;
    private GoogleMap map = null;
    private MapFragment mapFragment = null;
    private ListVehiclesModel listVehiclesModel;
    private String vehicleIDs;
    private List<Marker> markers;
    /**
     * Box around the current markers, built in onMapReady and set back to null once the camera has
     * moved, so each refresh fits only its own markers.
     */
    private LatLngBounds bounds;
    /**
     * Padding in pixels kept between the markers' box and the map edges.
     */
    private static final int PADDING = 120;
    /**
     * Refresh period in milliseconds, that is one minute.
     */
    private static final long TIMER_INTERVAL = 60000L;
    /**
     * Set in onResume and cleared in onPause; model answers are ignored while it is false.
     */
    private boolean isInForeground = false;

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    /**
     * Both are requested together in checkPermissions, and denying either one closes this screen.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_vehicles_map);
        initializeActionBar();
        customizeActionBar();
        final RelativeLayout rl = (RelativeLayout)findViewById(R.id.rootView);
        // Runs once after the first layout pass; if a map and a box already exist by then, the
        // camera is fitted to them.
        rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Below Jelly Bean only the older removal method exists, so the call is chosen by
                // API level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                if (bounds != null && map != null) {
                    markerUpdateZoom(bounds);
                }
            }
        });
        checkPermissions();

        // List Vehicles Model Listener
        listVehiclesModel = new ListVehiclesModel(new IModelListener() {
            // Each successful update in the foreground redraws the map and schedules the next
            // refresh, so the timer keeps itself going. Removing first keeps at most one refresh
            // pending. An answer that comes after the screen was left is dropped.
            @Override
            public void onModelUpdate() {
                if (listVehiclesModel.getVehicles()!=null && isInForeground) {
                    Log.i("InfoMobil", "Setup Map");
                    // The markers are drawn from this extra, so it takes the service's answer.
                    getIntent().putExtra("VehicleIDs", ListVehiclesActivity.vehicleIDs(listVehiclesModel.getVehicles()));
                    setupMap();
                    timerHandler.removeCallbacks(timerRunnable);
                    timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
                }
            }

            @Override
            public void onModelError(BaseError error) {
                // A failed fetch removes any pending refresh and schedules none, so periodic
                // updates stop until onResume schedules one again.
                timerHandler.removeCallbacks(timerRunnable);
            }
        });
        // Starts the first fetch at once; later fetches come from timerRunnable.
        listVehiclesModel.updateVehicles();
    }

    private void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // A stored map type of 1 selects satellite; any other value gives the normal map.
                if (((InfoMobilApp)getApplication()).getMapType() == 1) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                addUpdateVehicleMarkers();
                // While bounds is null the first marker starts it as a zero-size box, and each
                // further marker widens it; with no markers it stays null.
                for(Marker marker : markers) {
                    if (bounds == null) {
                        bounds = new LatLngBounds(marker.getPosition(), marker.getPosition());
                    } else {
                        bounds = bounds.including(marker.getPosition());
                    }
                }


                if (map!=null) {
                    if (bounds!=null) {
                        markerUpdateZoom(bounds);
                        bounds = null;
                    }
                    else {
                        // With no markers the camera jumps to this fixed point at zoom level 15
                        // instead.
                        LatLng istanbul = new LatLng(41.0192598, 28.9782394);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(istanbul, 15));
                    }
                }
                // Show the user's location only if a location permission is granted
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        &&
                        ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(false);
                }
                else
                    map.setMyLocationEnabled(true);

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Schedules a refresh one minute after the screen returns; removing first stops it from
        // being queued next to one from onModelUpdate.
        isInForeground = true;

        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);

    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;

        // Stops the refresh chain while hidden; onModelUpdate also checks isInForeground for a
        // fetch already under way.
        timerHandler.removeCallbacks(timerRunnable);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Walks the results from last to first and stops at the first denial it meets, so
                // the toast names the denied permission with the highest index.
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

    private Bitmap createTextBitmap(String text, int iconResourceId) {
        // Builds a canvas five icons wide and three icons tall and draws the icon in its centre
        // cell, leaving room for text below; a 40 by 40 icon gives a 200 by 120 bitmap with the
        // icon at (80, 40).
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResourceId);
        Bitmap resultBitmap = Bitmap.createBitmap(icon.getWidth() * 5, icon.getHeight() * 3, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        // draw the icon bitmap to the canvas first
        canvas.drawBitmap(icon, icon.getWidth() * 2, icon.getHeight(), null);

        // prepare the Paint object to draw the text
        float scale = getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // Size is 12 density-independent pixels in pixels; the text is centred on x = 5w/2 with
        // its baseline 10 dp under the icon's bottom, so for a 40 px icon at density 2 it is 24 px
        // text at (100, 100).
        paint.setTextSize((int) (12 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

        // draw the text centered
        canvas.drawText(text, (icon.getWidth() * 5) / 2, icon.getHeight() * 2 +(10*scale), paint);
        return resultBitmap;
    }

    Handler timerHandler = new Handler();
    /**
     * Each run fetches the vehicle list again; the next run is scheduled only from onModelUpdate
     * after a successful answer.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d( "TIMER", "run" );
            listVehiclesModel.updateVehicles();
        }
    };



    /**
     * Rebuilds all markers from the VehicleIDs extra: entries are separated by commas, and each
     * holds four fields separated by '£', used as caption text, latitude, longitude and icon file
     * name.
     */
    private void addUpdateVehicleMarkers() {
        if (markers!=null) {
            // Clears only when markers were drawn before; clear removes every overlay on this map.
            map.clear();
        }
        String[] vehicles = getIntent().getStringExtra("VehicleIDs").split(",",-1);
        markers = new ArrayList<>();
        for (int i=0; i<vehicles.length; i++) {
            String[] vehicle = vehicles[i].split("£",-1);

            // Entries without exactly four fields are skipped without a log.
            if (vehicle.length == 4) {
                try {
                    // Lower-casing and dropping .png turns the file name into a drawable resource
                    // name; getIdentifier returns 0 when no such drawable exists, and that vehicle
                    // is skipped.
                    String iconName = vehicle[3].toLowerCase(Locale.ENGLISH).replace(".png","");

                    int iconResId = getResources().getIdentifier(iconName, "drawable", getPackageName());
                    if (iconResId > 0) {
                        LatLng position = new LatLng(Double.parseDouble(vehicle[1]), Double.parseDouble(vehicle[2]));
                        Bitmap icon;
                        if (displayLicenceNumbers)
                        {
                            icon = createTextBitmap(vehicle[0], iconResId);
                        }
                        else {
                            icon = BitmapFactory.decodeResource(getResources(), iconResId);
                        }
                        Marker marker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(icon)));
                        markers.add(marker);
                    }
                }
                catch (Exception exception) {
                    // A bad coordinate or failed decode for one vehicle is logged through Mint,
                    // and the loop goes on with the next entry.
                    Mint.logException(exception);
                }
            }
        }
    }

    private void customizeActionBar(){
        ivActionBarBack.setVisibility(View.VISIBLE);
        tvActionBarTitle.setVisibility(View.VISIBLE);
        tvActionBarTitle.setText(getString(R.string.all_vehicles_map));
        btnLicenceNumbers.setVisibility(View.VISIBLE);
        btnLicenceNumbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraws at once in the new style instead of waiting for the next refresh, then
                // shows the button as selected or unselected.
                displayLicenceNumbers = !displayLicenceNumbers;
                addUpdateVehicleMarkers();
                if(displayLicenceNumbers) {
                    btnLicenceNumbers.setBackgroundResource(R.drawable.licence_button);
                }
                else {
                    btnLicenceNumbers.setBackgroundResource(R.drawable.licence_button_unselected);
                }
            }
        });
    }

    @Override
    protected void onBarBackButtonClick() {
        finish();
    }

    private void markerUpdateZoom(LatLngBounds bounds) {
        if (this.map!=null)
        {
            // Takes the whole screen size from the display metrics as the map size, so the update
            // can be built before the map view has been laid out.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, PADDING);
            this.map.animateCamera(cu);
        }
    }

    /**
     * When no permission is missing it calls onRequestPermissionsResult itself with every result
     * granted, so setupMap is reached by the same path either way.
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
