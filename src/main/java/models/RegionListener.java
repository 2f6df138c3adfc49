/*
 * Called once for each stored frame, with that frame's layer.
 */
package models;

import types.Layer;

/**
 * Told on the main thread each time a frame of a layer of a region has arrived.
 */
public interface RegionListener {
    void onLayerUpdated(Layer layer);
}
