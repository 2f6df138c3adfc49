/*
 * Stand-in for android-maps-utils' KmlPoint (com.google.maps.android.data.kml).
 */
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

public class KmlPoint implements Geometry<LatLng> {

    private final LatLng coordinates;

    /**
     * The library rejects null coordinates; this stub doesn't.
     */
    public KmlPoint(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    @Override
    public LatLng getGeometryObject() {
        return coordinates;
    }
}
