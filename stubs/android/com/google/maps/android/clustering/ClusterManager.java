/*
 * Stand-in for android-maps-utils' ClusterManager (com.google.maps.android.clustering). cluster()
 * groups the items whose points on screen, at the map's current camera, lie within 100 dp of a
 * group's first item, and has the renderer show each group of two or more as one cluster marker
 * and every other item as its own marker. Clustering runs at once, on the calling thread.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private static final int CLUSTER_DISTANCE_DP = 100;

    private final GoogleMap map;
    private final float density;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final DefaultClusterRenderer<T> renderer;
    private final List<T> items = new ArrayList<>();
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        MarkerManager markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    /** Forgets the items; their markers go at the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        Projection projection = map.getProjection();
        double limit = CLUSTER_DISTANCE_DP * density;
        List<T> left = new ArrayList<>(items);
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        while (!left.isEmpty()) {
            T first = left.remove(0);
            Point p = projection.toScreenLocation(first.getPosition());
            List<T> group = new ArrayList<>();
            group.add(first);
            for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                T item = it.next();
                Point q = projection.toScreenLocation(item.getPosition());
                // The library's default algorithm instead searches a square around the first item,
                // sized for the camera's zoom in world coordinates, rather than a circle of screen
                // pixels as here.
                if (Math.hypot(p.x - q.x, p.y - q.y) <= limit) {
                    group.add(item);
                    it.remove();
                }
            }
            clusters.add(new ItemCluster<>(first.getPosition(), group));
        }
        renderer.onClustersChanged(clusters);
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    /** The camera settled: the items are grouped again for the new view. */
    @Override
    public void onCameraIdle() {
        // The library's manager, with its default algorithm, clusters again only when the zoom
        // differs from the last clustering; here every settled camera, even after a plain pan,
        // re-clusters.
        cluster();
    }

    /**
     * Hands a click on one of this manager's markers to the item or cluster listener; other
     * markers, or no listener, leave the click to the map (false).
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> items;

        ItemCluster(LatLng position, List<T> items) {
            this.position = position;
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
