/*
 * Stand-in for the Google Maps Android API's LatLng (com.google.android.gms.maps.model).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library's LatLng, this stub is not Parcelable, so it can't travel in a Bundle.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Latitude is held within -90..90 and longitude wrapped into -180..180 (180 becomes -180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = (longitude >= -180 && longitude < 180)
                ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
