/*
 * Stand-in for the Google Maps Android API's UiSettings (com.google.android.gms.maps): keeps the
 * settings the app makes; the stand-in map has no gestures or buttons to apply them to.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
