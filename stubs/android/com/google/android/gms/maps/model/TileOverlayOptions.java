/*
 * Stand-in for the Google Maps Android API's TileOverlayOptions
 * (com.google.android.gms.maps.model).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    UrlTileProvider tileProvider;
    float zIndex = 0;

    /**
     * Takes only UrlTileProvider, not the library's general TileProvider.
     */
    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
