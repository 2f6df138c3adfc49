/*
 * Stand-in for the Google Maps Android API's Polygon (com.google.android.gms.maps.model): an
 * outline kept in the stand-in GoogleMap's shapes until removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polygon {

    private final GoogleMap map;
    private final PolygonOptions options;

    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.shapes.remove(this);
    }
}
