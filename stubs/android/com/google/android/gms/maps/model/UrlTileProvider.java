/*
 * Stand-in for the Google Maps Android API's UrlTileProvider (com.google.android.gms.maps.model):
 * names the URL of each tile; the stand-in map fetches none.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {

    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
