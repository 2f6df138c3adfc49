/*
 * Stand-in for the Google Maps Android API's GroundOverlay (com.google.android.gms.maps.model): an
 * image laid over bounds, kept in the stand-in GoogleMap's shapes until removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {

    private final GoogleMap map;
    private final GroundOverlayOptions options;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.shapes.remove(this);
    }
}
