/*
 * Stand-in for android-maps-utils' KmlPolygon (com.google.maps.android.data.kml): the outer
 * boundary only; inner boundaries are not read.
 */
package com.google.maps.android.data.kml;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.data.Geometry;

import java.util.Collections;
import java.util.List;

public class KmlPolygon implements Geometry<List<List<LatLng>>> {

    private final List<LatLng> outerBoundary;

    public KmlPolygon(List<LatLng> outerBoundary) {
        this.outerBoundary = outerBoundary;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    /** The polygon's boundaries, the outer one first. */
    @Override
    public List<List<LatLng>> getGeometryObject() {
        // The list always holds just the outer boundary here, where the library's also lists the
        // inner boundaries after it.
        return Collections.singletonList(outerBoundary);
    }

    public List<LatLng> getOuterBoundaryCoordinates() {
        return outerBoundary;
    }
}
