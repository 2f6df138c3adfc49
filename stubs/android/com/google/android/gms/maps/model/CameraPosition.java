/*
 * Stand-in for the Google Maps Android API's CameraPosition (com.google.android.gms.maps.model):
 * target and zoom only, as the stand-in map neither tilts nor turns.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        // There is no null check here; the real class rejects a null target.
        return new CameraPosition(target, zoom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * target.hashCode() + Float.hashCode(zoom);
    }
}
