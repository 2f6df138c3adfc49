// Stand-in for the what3words wrapper's com.what3words.javawrapper.request.Coordinates (an address
// service).
package com.what3words.javawrapper.request;

public class Coordinates {

    private final double lat;
    private final double lng;

    public Coordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
