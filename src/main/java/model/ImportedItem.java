/*
 * Tracks one imported file by name, whether it is selected, and the overlay objects that stand for
 * it on the map. Overlays are kept as plain Objects, so callers must know which map type each one
 * is.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A GPX or KML import saved on the terrain map, with the map overlays (markers, polylines or a
 * KML layer) drawn for it while it is selected.
 */
public class ImportedItem {

    private final String name;
    private boolean selected = false;
    /**
     * Never null when set through the constructors or clearOverlays. setOverlays stores whatever
     * it is given.
     */
    private List<Object> overlays;

    public ImportedItem(String name) {
        // Starts with an empty list that can be modified.
        this(name, new ArrayList<Object>());
    }

    public ImportedItem(String name, List<Object> overlays) {
        this.name = name;
        this.overlays = overlays;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<Object> getOverlays() {
        return overlays;
    }

    public void setOverlays(List<Object> overlays) {
        this.overlays = overlays;
    }

    /** Forgets the overlays; removing them from the map is the caller's. */
    public void clearOverlays() {
        overlays = new ArrayList<>();
    }
}
