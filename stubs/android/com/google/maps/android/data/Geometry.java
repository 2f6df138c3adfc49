/*
 * Stand-in for android-maps-utils' Geometry (com.google.maps.android.data).
 */
package com.google.maps.android.data;

public interface Geometry<T> {
    String getGeometryType();

    T getGeometryObject();
}
