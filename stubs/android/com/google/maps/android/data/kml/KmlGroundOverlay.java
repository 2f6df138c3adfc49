/*
 * Stand-in for android-maps-utils' KmlGroundOverlay (com.google.maps.android.data.kml): the box an
 * image covers; the image itself is not fetched.
 */
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLngBounds;

public class KmlGroundOverlay {

    private final LatLngBounds latLngBox;

    KmlGroundOverlay(LatLngBounds latLngBox) {
        this.latLngBox = latLngBox;
    }

    public LatLngBounds getLatLngBox() {
        return latLngBox;
    }
}
