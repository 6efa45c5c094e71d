/*
 * A fragment that shows a tile map with theme and marker layers and turns touch gestures into
 * calls on the map model. The host calls initializeMap to create the ITMap model. The model then
 * calls back through the ITMapDelegate methods here to add and move tile image views, draw theme
 * features and markers, and show the spinner. displayMap runs once the layout has a size and
 * passes the screen rectangle to the model. Single-finger input goes to a gesture detector for
 * scrolling and double-tap zoom. Two-finger input goes to a scale detector that scales the layers
 * during the pinch and asks the model for a zoom change when the pinch ends.
 */
package tr.com.obvatra.itmapview.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import tr.com.obvatra.itmapview.ITMap;
import tr.com.obvatra.itmapview.ITMapDelegate;
import tr.com.obvatra.itmapview.ITScaleType;
import tr.com.obvatra.itmapview.R;
import tr.com.obvatra.itmapview.VolleyManager;
import tr.com.obvatra.itmapview.geometry.ITMapGeometry;
import tr.com.obvatra.itmapview.geometry.ITMapPoint;
import tr.com.obvatra.itmapview.marker.ITMapMarker;
import tr.com.obvatra.itmapview.marker.ITMapmarkerView;
import tr.com.obvatra.itmapview.theme.ITMapTheme;
import tr.com.obvatra.itmapview.theme.ITMapThemeFOI;
import tr.com.obvatra.itmapview.theme.ThemeView;
import tr.com.obvatra.itmapview.tilelayer.ITMapTile;

public class ITMapView extends Fragment implements ITMapDelegate {

    private static final String LOG_TAG = "MapSimple";
    private ITMapmarkerView markerView;
    private ProgressBar spinner;
    private ThemeView themeView;
    private RelativeLayout mapThemeLayout;
    private RelativeLayout mapTileLayerLayout;
    private RelativeLayout mapMarkerLayout;
    private FrameLayout mapViewLayout;
    private ITMapViewDelegate delegate;
    private ITMap mapModel;
    private GestureDetector mDoubleTapDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * _scalePosX and _scalePosY hold the midpoint of the first two pointers. They are updated on
     * every multi-touch event and used as the pinch pivot.
     */
    private float _scalePosX = 0.0f;
    private float _scalePosY = 0.0f;
    /**
     * The pinch scale built up over the current gesture. It is clamped to 0.1 through 5 and reset
     * to 1 when the pinch ends.
     */
    private float mScaleFactor = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_itmapview, container, false);

        mScaleDetector = new ScaleGestureDetector(getActivity().getApplicationContext(), new ScaleListener());
        mDoubleTapDetector = new GestureDetector(getActivity().getApplicationContext(), new GestureListener());

        // onTouch returns true for every event, so the detectors get the whole sequence, including
        // the down event that starts a scroll.
        v.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Multi-touch events go only to the scale detector and single-pointer events only
                // to the tap and scroll detector, so a pinch does not also scroll the map. For
                // example, pointers at (100,200) and (300,400) give a pivot of (200,300).
                if (event.getPointerCount() > 1) {

                    float x1 = event.getX(0);
                    float y1 = event.getY(0);

                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    _scalePosX = (x1 + x2) / 2;
                    _scalePosY = (y1 + y2) / 2;
                    mScaleDetector.onTouchEvent(event);

                } else {
                    mDoubleTapDetector.onTouchEvent(event);
                }

                return true;
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are looked up here so that the delegate callbacks have targets. The spinner
        // starts hidden.
        mapViewLayout = (FrameLayout) getView().findViewById(R.id.mapViewLayout);
        mapTileLayerLayout = (RelativeLayout) getView().findViewById(R.id.mapTileLayerLayout);
        mapThemeLayout = (RelativeLayout) getView().findViewById(R.id.mapThemeLayout);
        mapMarkerLayout = (RelativeLayout) getView().findViewById(R.id.mapMarkerLayout);
        spinner = (ProgressBar) getView().findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
        themeView = (ThemeView) getView().findViewById(R.id.themeView);
        markerView = (ITMapmarkerView) getView().findViewById(R.id.markerView);
        // Posting waits to run displayMap until after layout, when mapViewLayout has its real
        // width and height.
        view.post(new Runnable() {
            @Override
            public void run() {
                displayMap();
            }
        });
    }

    /**
     * The posted displayMap draws only if this has already run. Otherwise mapModel is null and
     * displayMap does nothing until it is called again.
     */
    public void initializeMap(String mapUrl, String baseMap, ITMapGeometry mapCenter, int zoomLevel, ITMapViewDelegate delegate) {
        this.delegate = delegate;
        // The fragment passes itself as the ITMapDelegate, so the model's tile, theme and spinner
        // callbacks come back to this class.
        this.mapModel = new ITMap(getActivity(), mapUrl, baseMap, mapCenter, zoomLevel, this);
    }

    public void displayMap() {
        if (mapModel != null) {
            // The screen rectangle is in the layout's own pixels, with the origin at the top-left
            // corner.
            RectF screenRect = new RectF(0, 0, mapViewLayout.getWidth(), mapViewLayout.getHeight());
            mapModel.setScreenRect(screenRect);
            mapModel.display();
        }
    }

    public void addTheme(ITMapTheme theme) {
        if (mapModel != null) {
            mapModel.addTheme(theme);
        }
    }

    public void setMapCenterToLocation(ITMapPoint mapCenter) {
        if (mapModel != null) {
            mapModel.setMapCenterToLocation(mapCenter);
        }
    }

    @Override
    public void addMapTile(ITMapTile mapTile) {
    }

    @Override
    public void removeMapTile(ITMapTile mapTile) {
    }

    @Override
    public void removeAllMapTiles() {
        mapTileLayerLayout.removeAllViews();
    }

    @Override
    public void updateMapTile(ITMapTile mapTile) {
    }

    /**
     * Creates one ImageView per tile and places it by translating it to the tile frame's top-left
     * corner. Only tiles whose frame overlaps the fragment's bounds request their image through
     * Volley. The others show the empty tile and are flagged hasTileImageChanged so that
     * updateMapTiles loads them once they come into view. For example, on a 1080 by 1920 view, a
     * tile with left 1100 does not intersect and gets the placeholder.
     */
    @Override
    public void addMapTiles(ArrayList<ITMapTile> mapTiles) {
        // Before the fragment has a view, the call adds nothing and the tiles keep no view.
        if (getView() != null) {

            RectF screenFrame = new RectF(0, 0, getView().getWidth(), getView().getHeight());

            for (ITMapTile mapTile : mapTiles) {

                if (RectF.intersects(screenFrame, mapTile.frame)) {
                    ImageView tileImageView = new ImageView(getActivity());
                    ImageLoader imageLoader = VolleyManager.getInstance(getActivity()).getImageLoader();
                    imageLoader.get(mapTile.tileImageUrl, ImageLoader.getImageListener(tileImageView,
                            R.drawable.emptytile, R.drawable.emptytile));
                    tileImageView.setTranslationX(mapTile.frame.left);
                    tileImageView.setTranslationY(mapTile.frame.top);
                    // WRAP_CONTENT sizes each view to its current drawable, first the placeholder
                    // and then the loaded image.
                    tileImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The view is stored on the tile so that updateMapTiles can move and reload it
                    // later.
                    mapTile.tileImageView = tileImageView;
                    mapTileLayerLayout.addView(tileImageView);
                } else {
                    ImageView tileImageView = new ImageView(getActivity());
                    tileImageView.setImageResource(R.drawable.emptytile);
                    mapTile.hasTileImageChanged = true;
                    tileImageView.setTranslationX(mapTile.frame.left);
                    tileImageView.setTranslationY(mapTile.frame.top);
                    tileImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mapTile.tileImageView = tileImageView;
                    mapTileLayerLayout.addView(tileImageView);
                }
            }
        }

    }

    @Override
    public void displayMarkers() {
        // Rebuilds the markers from the model's current projection.
        this.markerView.initializeMarkers(mapModel.mapProjection);
    }

    /**
     * Moves each tile's existing view to the tile's current frame and reloads images only for
     * tiles flagged hasTileImageChanged. A flagged tile inside the screen fetches its URL and
     * clears the flag. A flagged tile still outside keeps the placeholder and stays flagged, so
     * the fetch waits until a later update finds it visible.
     */
    @Override
    public void updateMapTiles(ArrayList<ITMapTile> mapTiles) {
        if (getView() != null) {

            RectF screenFrame = new RectF(0, 0, getView().getWidth(), getView().getHeight());

            for (ITMapTile mapTile : mapTiles) {

                ImageView tileImageView = (ImageView) mapTile.tileImageView;

                // A tile without a view yet is skipped; the tiles after it are still updated.
                if (tileImageView == null) {
                    continue;
                }

                // The translation is set again on every call, so a changed frame takes effect the
                // next time this runs.
                tileImageView.setTranslationX(mapTile.frame.left);
                tileImageView.setTranslationY(mapTile.frame.top);

                if (mapTile.hasTileImageChanged) {
                    if (RectF.intersects(screenFrame, mapTile.frame)) {
                        ImageLoader imageLoader = VolleyManager.getInstance(getActivity()).getImageLoader();
                        imageLoader.get(mapTile.tileImageUrl, ImageLoader.getImageListener(tileImageView,
                                R.drawable.emptytile, R.drawable.emptytile));
                        mapTile.hasTileImageChanged = false;
                    } else {
                        tileImageView.setImageResource(R.drawable.emptytile);
                        mapTile.hasTileImageChanged = true;
                    }
                }
            }
        }
    }

    public void addMapMarkers(ArrayList<ITMapMarker> mapMarkers) {
        if (getView() != null) {
            if (markerView != null) {
                markerView.addMarkers(mapMarkers);
            }
        }
    }

    public void updateMarkers(double x, double y) {
        if (getView() != null) {
            if (markerView != null) {
                // The offsets go straight to the marker view in its own units.
                markerView.scrollMarkers(x, y);
            }
        }
    }

    @Override
    public void addMapThemeFOIs(ArrayList<ITMapThemeFOI> mapThemeFOIs) {
        if (getView() != null) {
            if (themeView != null) {
                // The listener is replaced on every call. It hides the spinner once the theme view
                // reports that it has drawn.
                themeView.setListener(new ThemeView.IThemeViewListener() {
                    @Override
                    public void onDisplayed() {
                        spinner.setVisibility(View.GONE);
                    }
                });
                themeView.addFOI(mapThemeFOIs);
            }
        }
    }

    @Override
    public void updateThemeFOIs(ArrayList<ITMapThemeFOI> mapThemeFOIs) {
        if (getView() != null) {
            if (themeView != null) {
                themeView.setListener(new ThemeView.IThemeViewListener() {
                    @Override
                    public void onDisplayed() {
                        spinner.setVisibility(View.GONE);
                    }
                });
                themeView.updateFOIs(mapThemeFOIs);
            }
        }
    }

    @Override
    public void removeAllThemeFOIs() {
        if (getView() != null) {
            if (themeView != null) {
                themeView.removeAll();
            }
        }
    }

    @Override
    public void showProgressSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressSpinner() {
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void themeFailed() {
        // Forwards the failure to the host delegate set in initializeMap.
        delegate.loadThemeFailed();
    }

    public int getZoomLevel() {
        // Reads straight from the model, so initializeMap must have been called first.
        return this.mapModel.zoomLevel;
    }

    public void setCenterAndZoomLevel(ITMapGeometry center, int zoomLevel) {
        this.mapModel.setCenterAndZoomLevel(center, zoomLevel);
    }

    public void addMapMarker(ITMapMarker marker) {
        this.markerView.addMarker(marker);
    }

    public void removeMapMarker(ITMapMarker marker) {
        this.markerView.removeMarker(marker);
    }

    public void updateMarkers() {
        // Does the same rebuild as displayMarkers, from the model's current projection.
        this.markerView.initializeMarkers(mapModel.mapProjection);
    }

    /**
     * Handles single-pointer gestures: scroll and double tap.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.v(LOG_TAG, "Action was onDown");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            Log.v(LOG_TAG, "Action was onScroll");
            mapModel.scrollMap(distanceX, distanceY);
            markerView.scrollMarkers(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            Log.v(LOG_TAG, "Action was onDoubleTap");
            float x = event.getX();
            float y = event.getY();

            PointF pivot = new PointF(x, y);
            // Asks the model to zoom in about the tapped point.
            mapModel.scaleMap(pivot, ITScaleType.ZOOM_IN);

            return true;
        }
    }

    /**
     * During a pinch, only the tile and theme layouts are scaled, about the finger midpoint, and
     * the markers are not. The model's zoom changes only in onScaleEnd.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply across events; for example, 1.2 and then 1.5 gives 1.8.
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            mapTileLayerLayout.setPivotX(_scalePosX);
            mapTileLayerLayout.setPivotY(_scalePosY);
            mapTileLayerLayout.setScaleX(mScaleFactor);
            mapTileLayerLayout.setScaleY(mScaleFactor);

            mapThemeLayout.setPivotX(_scalePosX);
            mapThemeLayout.setPivotY(_scalePosY);
            mapThemeLayout.setScaleX(mScaleFactor);
            mapThemeLayout.setScaleY(mScaleFactor);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            PointF pivot = new PointF(_scalePosX, _scalePosY);
            // Only the direction goes to the model, not the factor. Any net enlargement zooms in,
            // and anything else, including exactly 1, zooms out; for example, 0.8 zooms out.
            ITScaleType scaleType = mScaleFactor > 1.0 ? ITScaleType.ZOOM_IN : ITScaleType.ZOOM_OUT;
            mapModel.scaleMap(pivot, scaleType);
            // The reset removes the visual scale from both layouts and makes the next pinch start
            // from 1.
            mScaleFactor = 1;
            mapTileLayerLayout.setPivotX(_scalePosX);
            mapTileLayerLayout.setPivotY(_scalePosY);
            mapTileLayerLayout.setScaleX(mScaleFactor);
            mapTileLayerLayout.setScaleY(mScaleFactor);

            mapThemeLayout.setPivotX(_scalePosX);
            mapThemeLayout.setPivotY(_scalePosY);
            mapThemeLayout.setScaleX(mScaleFactor);
            mapThemeLayout.setScaleY(mScaleFactor);
        }
    }
}
