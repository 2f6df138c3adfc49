/*
 * Keeps two maps keyed by spot id, one of spots and one of forecast settings, in the order their
 * entries were added. Readers get lists copied from the current maps, while replace and clear swap
 * in whole new maps at once.
 */
package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The resorts loaded from the server, and the settings of the user's own resorts, by spot id.
 */
public class SpotStore {

    /**
     * Volatile because the field is reassigned as a whole by replace, so a reader on another
     * thread sees the new map rather than a stale one.
     */
    private volatile LinkedHashMap<Long, Spot> spots = new LinkedHashMap<>();
    private volatile LinkedHashMap<Long, ForecastSettings> settings = new LinkedHashMap<>();

    /**
     * The copy is in insertion order and is not changed by a later replace or put.
     */
    public List<Spot> getSpots() {
        return new ArrayList<>(spots.values());
    }

    public Spot getSpot(long id) {
        return spots.get(id);
    }

    public ForecastSettings getSettings(long spotId) {
        return settings.get(spotId);
    }

    public ArrayList<ForecastSettings> getAllSettings() {
        return new ArrayList<>(settings.values());
    }

    public void putSettings(ForecastSettings forecastSettings) {
        // The key comes from the settings' spot, so settings for the same spot id overwrite the
        // earlier entry.
        settings.put(forecastSettings.getSpot().getId(), forecastSettings);
    }

    public void clear() {
        replace(new LinkedHashMap<Long, Spot>(), new LinkedHashMap<Long, ForecastSettings>());
    }

    /**
     * Keeps the caller's maps by reference, so the caller must not change them afterwards.
     */
    void replace(LinkedHashMap<Long, Spot> spots, LinkedHashMap<Long, ForecastSettings> settings) {
        this.spots = spots;
        this.settings = settings;
    }
}
