/*
 * Stand-in for the Google Maps Android API's TileOverlay (com.google.android.gms.maps.model): a
 * tile layer kept in the stand-in GoogleMap's shapes. The stand-in fetches no tiles; a caller
 * asks the provider for a tile's URL itself.
 */
package com.google.android.gms.maps.model;

/**
 * This class has no remove, unlike the real TileOverlay, so the overlay stays in the map's shapes.
 */
public final class TileOverlay {

    private final TileOverlayOptions options;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }
}
