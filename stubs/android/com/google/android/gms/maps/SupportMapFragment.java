/*
 * Stand-in for the Google Maps Android API's SupportMapFragment (com.google.android.gms.maps):
 * an androidx Fragment whose map view is a plain View, so a layout holds it with
 * <fragment android:name="com.google.android.gms.maps.SupportMapFragment" android:id="@+id/map"/>.
 * It owns one stand-in GoogleMap and hands it to each getMapAsync callback once it has loaded.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    /** How long the map takes to load once its view exists. */
    private static final long LOAD_MILLIS = 300;

    private final GoogleMap map = new GoogleMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    /** The map's view; once it is gone, it keeps the size it was laid out at. */
    View mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new View(inflater.getContext());
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            callBack(callback);
        }
        waiting.clear();
    }

    /**
     * Calls onMapReady on the main looper once the map has loaded, which takes a moment after its
     * view exists, as on a device; not once the view is gone.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no thread check here; the real getMapAsync throws when it is called off the
        // main thread.
        if (getView() != null) {
            callBack(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void callBack(final OnMapReadyCallback callback) {
        // The map here always loads after a fixed 300 ms; on the real fragment, the wait depends
        // on how the map actually loads.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                callback.onMapReady(map);
                // As on a device, the first render lays the map view out again and ends with the
                // camera idle.
                getView().requestLayout();
                if (map.onCameraIdleListener != null) {
                    map.onCameraIdleListener.onCameraIdle();
                }
            }
        }, LOAD_MILLIS);
    }
}
