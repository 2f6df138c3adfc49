/*
 * Stand-in for android-maps-utils' KmlContainer (com.google.maps.android.data.kml): a Document or
 * Folder with its properties (its child elements that hold only text, such as name), its own
 * placemarks and ground overlays, and the containers inside it.
 */
package com.google.maps.android.data.kml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmlContainer {

    final Map<String, String> properties = new HashMap<>();
    final List<KmlPlacemark> placemarks = new ArrayList<>();
    final List<KmlGroundOverlay> groundOverlays = new ArrayList<>();
    final List<KmlContainer> containers = new ArrayList<>();

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }

    public Iterable<KmlGroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }
}
