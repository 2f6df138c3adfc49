/*
 * Stand-in for android-maps-utils' KmlPlacemark (com.google.maps.android.data.kml).
 */
package com.google.maps.android.data.kml;

import com.google.maps.android.data.Geometry;

public class KmlPlacemark {

    private final Geometry<?> geometry;
    final String name;
    final String description;

    /**
     * Name and description lack the library's getProperty access here.
     */
    KmlPlacemark(Geometry<?> geometry, String name, String description) {
        this.geometry = geometry;
        this.name = name;
        this.description = description;
    }

    public Geometry<?> getGeometry() {
        return geometry;
    }
}
