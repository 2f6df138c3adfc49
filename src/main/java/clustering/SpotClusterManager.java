/*
 * Keeps an id-to-spot index beside the clustered items so that a spot id can be turned back into
 * its rendered marker. addItem and clearItems keep the index in step with the items the parent
 * manager holds.
 */
package clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;

import model.Spot;

/**
 * Clusters the spot markers of the weather map and finds the marker shown for a spot.
 */
public class SpotClusterManager extends ClusterManager<Spot> {

    /**
     * A spot whose id is already present replaces the earlier one in this map.
     */
    private final Map<Long, Spot> spots = new HashMap<>();

    public SpotClusterManager(Context context, GoogleMap map) {
        super(context, map);
    }

    @Override
    public boolean addItem(Spot spot) {
        // Indexed before clustering, so getMarker can find the spot as soon as the renderer draws
        // it.
        spots.put(spot.getId(), spot);
        return super.addItem(spot);
    }

    @Override
    public void clearItems() {
        spots.clear();
        super.clearItems();
    }

    /** The marker now shown for the spot, or null when it is not added or sits in a cluster. */
    public Marker getMarker(long spotId) {
        Spot spot = spots.get(spotId);
        if (spot == null) {
            return null;
        }
        return getRenderer().getMarker(spot);
    }
}
