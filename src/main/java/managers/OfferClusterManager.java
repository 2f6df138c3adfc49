/*
 * Groups OfferItem markers on a Google map into clusters, keeping the clustering library's default
 * behaviour.
 */
package managers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;

import model.OfferItem;

/**
 * Clusters the offer markers of the terrain map.
 */
public class OfferClusterManager extends ClusterManager<OfferItem> {

    public OfferClusterManager(Context context, GoogleMap map) {
        super(context, map);
    }
}
