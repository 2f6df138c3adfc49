/*
 * Stand-in for the Google Maps Android API's Polyline (com.google.android.gms.maps.model): a line
 * kept in the stand-in GoogleMap's shapes until removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {

    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.shapes.remove(this);
    }
}
