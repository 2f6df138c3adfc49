/*
 * Builds, at construction, two parallel sets of DownloadItems for the same tile coordinates: one
 * for base tiles and one for the piste overlay. It keeps lists of keys so callers can enqueue the
 * items in a fixed order and find each one again by key. The coordinates come from the spot's
 * position, turned into Web Mercator tile numbers at each zoom.
 */
package model;

import com.google.android.gms.maps.model.LatLng;
import com.ixvalio.snowforecast.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import types.TileSource;

/**
 * The tiles to fetch for a spot's offline map: base tiles and piste overlay tiles in a square
 * around the spot at each zoom the terrain map allows offline (15, its minimum without network,
 * up to 17, its maximum). Keys are "z/x/y"; the key lists give the download order.
 */
public class DownloadQueue {

    static final int MIN_ZOOM = 15;
    static final int MAX_ZOOM = 17;

    private final Map<String, DownloadItem> tileItems = new HashMap<>();
    private final Map<String, DownloadItem> overlayItems = new HashMap<>();
    private final List<String> tileKeys = new ArrayList<>();
    private final List<String> overlayKeys = new ArrayList<>();

    /**
     * @param level how many tiles beyond one the square reaches on each side of the spot's tile:
     *              0 gives 3 x 3 tiles per zoom
     */
    public DownloadQueue(int level, long spotId) {
        LatLng position = AppPreferences.getInstance().getSpotStore().getSpot(spotId).getPosition();
        // For example, level 0 gives reach 1, so x and y run from center-1 to center+1. That makes
        // 9 tiles per zoom and 27 over three zooms, for each source.
        int reach = level + 1;
        for (int z = MIN_ZOOM; z <= MAX_ZOOM; z++) {
            // There are 2^z tiles on each side, so 32768 at zoom 15.
            int n = 1 << z;
            int centerX = tileX(position.longitude, n);
            int centerY = tileY(position.latitude, n);
            // Clamped to 0..n-1, so near the map's edge the square is cut off rather than wrapped,
            // and it holds fewer tiles.
            for (int y = Math.max(0, centerY - reach); y <= Math.min(n - 1, centerY + reach); y++) {
                for (int x = Math.max(0, centerX - reach); x <= Math.min(n - 1, centerX + reach); x++) {
                    // Rows form the outer loop, so keys go row by row, and both lists hold the
                    // same keys in the same order.
                    String key = z + "/" + x + "/" + y;
                    tileKeys.add(key);
                    tileItems.put(key, new DownloadItem(TileSource.osm_tiles, x, y, z));
                    overlayKeys.add(key);
                    overlayItems.put(key, new DownloadItem(TileSource.piste_tiles, x, y, z));
                }
            }
        }
    }

    /** Web Mercator tile column of a longitude, with n tiles a side. */
    static int tileX(double longitude, int n) {
        // Longitude 0 at n 32768 gives column 16384. Longitude 180 would give n, which is held to
        // n-1.
        return Math.min(n - 1, (int) Math.floor((longitude + 180) / 360 * n));
    }

    /** Web Mercator tile row of a latitude, with n tiles a side. */
    static int tileY(double latitude, int n) {
        double rad = Math.toRadians(latitude);
        // Latitude 0 gives (1 - 0) / 2 * n, the middle row. Moving north, y falls toward 0.
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n;
        // Clamps rows that fall past the projection's edge near the poles.
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
    }

    public Map<String, DownloadItem> getTileItems() {
        return tileItems;
    }

    public Map<String, DownloadItem> getOverlayItems() {
        return overlayItems;
    }

    public List<String> getTileKeys() {
        return tileKeys;
    }

    public List<String> getOverlayKeys() {
        return overlayKeys;
    }
}
