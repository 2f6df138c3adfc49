/*
 * Stand-in for the Google Maps Android API's CameraUpdate (com.google.android.gms.maps): what the
 * camera should show, resolved against the map's camera and view size when it is applied.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    private final LatLngBounds bounds;
    /** 0 takes the map view's size. */
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, Float.NaN, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * Bounds are fitted by the largest zoom at which they span the box less the padding on each
     * side, centred on the box's Mercator centre. A map view not yet laid out can't fit them.
     */
    CameraPosition resolve(CameraPosition current, int mapWidth, int mapHeight, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        if (w == 0 || h == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double tile = Projection.worldSize(0, density);
        double zoomX = log2(Math.max(1, w - 2 * padding) / ((east - west) * tile));
        double zoomY = log2(Math.max(1, h - 2 * padding) / ((south - north) * tile));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        // The zoom is not clamped to the map's minimum and maximum zoom levels as the real map's
        // camera is, so very wide bounds in a small box can give a zoom below 0.
        return CameraPosition.fromLatLngZoom(centre, (float) Math.min(zoomX, zoomY));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
