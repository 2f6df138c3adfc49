/*
 * Stand-in for the Google Maps Android API's Marker (com.google.android.gms.maps.model): a marker
 * kept in the stand-in GoogleMap's shapes. Showing its info window asks the map's
 * InfoWindowAdapter for the window, then for the contents, as the real map does; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private Object tag;
    private boolean infoWindowShown = false;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        infoWindowShown = false;
        map.shapes.remove(this);
    }
}
