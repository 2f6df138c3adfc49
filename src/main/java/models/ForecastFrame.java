/*
 * Pairs a legend label with a decoded image, both fixed at construction; Region stores these in
 * its per-layer arrays as images arrive.
 */
package models;

import android.graphics.Bitmap;

/**
 * One forecast image of a layer over a region, with the label the legend shows for it.
 */
public class ForecastFrame {

    private final String label;
    private final Bitmap image;

    public ForecastFrame(String label, Bitmap image) {
        this.label = label;
        this.image = image;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getImage() {
        return image;
    }
}
