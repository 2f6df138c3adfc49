/*
 * Holds a fixed id and name with a spot list that starts empty and is filled through getSpots.
 */
package models;

import java.util.ArrayList;
import java.util.List;

import model.Spot;

/**
 * A named group of spots, clustered together on the weather map.
 */
public class SpotGroup {

    private final long id;
    private final String name;
    private final List<Spot> spots = new ArrayList<>();

    public SpotGroup(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Spot> getSpots() {
        // Returns the live list, not a copy, so changes made through it change the group.
        return spots;
    }
}
