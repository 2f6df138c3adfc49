/*
 * Stand-in for the Google Maps Android API's GoogleMap (com.google.android.gms.maps). It draws
 * nothing: it keeps the camera, the shapes and overlays added to it, the ui settings and the
 * listeners, and calls the listeners (and a map-loaded callback, once) back on the main looper
 * after each camera change, as the real map does. The public fields are the stand-in's own view
 * for tests: a test fires a map click with map.onMapClickListener.onMapClick(latLng) and reads
 * what is on the map from map.shapes.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    private static final int MAP_TYPE_NORMAL = 1;

    /** Zoom limits of the map itself; the preferences narrow them. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    /** Markers, polylines, polygons, ground and tile overlays on the map, in the order added. */
    public final List<Object> shapes = new ArrayList<>();

    public OnMapClickListener onMapClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public OnInfoWindowClickListener onInfoWindowClickListener;
    public OnCameraMoveStartedListener onCameraMoveStartedListener;
    public OnCameraIdleListener onCameraIdleListener;
    public InfoWindowAdapter infoWindowAdapter;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; the real map throws a SecurityException when this is enabled
        // without location permission.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
    }

    public void resetMinMaxZoomPreference() {
        minZoomPreference = MIN_ZOOM;
        maxZoomPreference = MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        // The camera moves at once here, just as in moveCamera; the real map animates it over a
        // period of time.
        changeCamera(update);
    }

    /**
     * Moves the camera at once, zoom held within the preferences. Only a real change reports a
     * move start and then the idle camera; either way the map is then rendered and answers a
     * map-loaded callback. All are posted to the main looper.
     */
    private void changeCamera(CameraUpdate update) {
        CameraPosition next = update.resolve(cameraPosition, width(), height(), density());
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, next.zoom));
        next = CameraPosition.fromLatLngZoom(next.target, zoom);
        final boolean moved = !next.equals(cameraPosition);
        cameraPosition = next;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moved && onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(
                            OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (moved && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
                OnMapLoadedCallback loaded = onMapLoadedCallback;
                onMapLoadedCallback = null;
                if (loaded != null) {
                    loaded.onMapLoaded();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is kept here; the real map rejects MarkerOptions that have no
        // position.
        return keep(new Marker(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return keep(new Polyline(this, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return keep(new Polygon(this, options));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return keep(new GroundOverlay(this, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return keep(new TileOverlay(options));
    }

    private <S> S keep(S shape) {
        shapes.add(shape);
        return shape;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Called back once, when the map has rendered after its next camera update. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Hands over a blank bitmap the size of the map view (at least 1 x 1), on the main looper.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        // The bitmap stays blank here, while a real snapshot holds the rendered map.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width()), Math.max(1, height()),
                Bitmap.Config.ARGB_8888);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private int width() {
        return fragment.mapView == null ? 0 : fragment.mapView.getWidth();
    }

    private int height() {
        return fragment.mapView == null ? 0 : fragment.mapView.getHeight();
    }

    private float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
