/*
 * Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model):
 * holds the bitmap or the drawable id an image is made from; the stand-in map draws neither.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
