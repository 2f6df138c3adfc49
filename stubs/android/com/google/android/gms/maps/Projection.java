/*
 * Stand-in for the Google Maps Android API's Projection (com.google.android.gms.maps): a plain
 * Web-Mercator projection of the camera onto the map view, 256 dp per world width at zoom 0.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.scale = worldSize(camera.zoom, density);
    }

    /**
     * The view pixel of a point: the camera target is the view's centre and y grows southward.
     */
    public Point toScreenLocation(LatLng location) {
        double x = width / 2.0 + (x(location.longitude) - x(camera.target.longitude)) * scale;
        double y = height / 2.0 + (y(location.latitude) - y(camera.target.latitude)) * scale;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** Width of the whole world in pixels at a zoom. */
    static double worldSize(double zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    /** Longitude to a world fraction, 0 at 180 W and 1 at 180 E. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude to a Mercator world fraction, 0 at the north edge and 1 at the south edge; the
     * poles, which Mercator can't reach, are held just inside it.
     */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
