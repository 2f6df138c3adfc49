/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (com.google.maps.android.clustering.view):
 * puts a cluster's markers in its ClusterManager's collections and remembers which marker shows
 * which item or cluster. An item that stays on its own keeps its marker, with its tag and icon.
 * Cluster markers are titled with their item count; nothing is drawn.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        // Context and map go unused here, while the library's renderer keeps them to build its
        // icons and markers.
        this.clusterManager = clusterManager;
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> previous = new HashMap<>(itemMarkers);
        itemMarkers.clear();
        markerItems.clear();
        markerClusters.clear();
        clusterManager.getClusterMarkerCollection().clear();
        for (Cluster<T> cluster : clusters) {
            // The library's renderer shows a cluster marker only for clusters of at least four
            // items by default (setMinClusterSize); here any group of two or more gets one.
            if (cluster.getSize() > 1) {
                Marker marker = clusterManager.getClusterMarkerCollection().addMarker(new MarkerOptions()
                        .position(cluster.getPosition())
                        .title(String.valueOf(cluster.getSize())));
                markerClusters.put(marker, cluster);
            } else {
                T item = cluster.getItems().iterator().next();
                Marker marker = previous.remove(item);
                if (marker == null) {
                    marker = clusterManager.getMarkerCollection().addMarker(new MarkerOptions()
                            .position(item.getPosition())
                            .title(item.getTitle())
                            .snippet(item.getSnippet()));
                }
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
            }
        }
        for (Marker marker : previous.values()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
    }

    /** The marker showing the item on its own, or null while it is in a cluster or not shown. */
    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }
}
