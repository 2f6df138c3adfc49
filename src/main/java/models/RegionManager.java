/*
 * Holds the server's regions in a list that each successful load replaces as a whole. The lookups
 * scan that list in order, by id or name, by nearest centre, or by containment. Outline polygons
 * drawn by showRegions are kept so that hideRegions can remove them again. The chosen region ids
 * are written to the default preferences under one key.
 */
package models;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ixvalio.snowforecast.ApiClient;
import com.ixvalio.snowforecast.AppPreferences;
import com.ixvalio.snowforecast.SFLApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The forecast regions from the server, their lookup by id, name or position, and their outlines
 * on a map.
 */
public class RegionManager {

    /**
     * The value stored under this key is the ids joined by commas, e.g. "a,b".
     */
    public static final String SELECTED_REGION_IDS_KEY = "selectedRegionIds";

    /**
     * Reassigned rather than edited, so a loop over it always sees one complete list.
     */
    private ArrayList<Region> regions = new ArrayList<>();
    /**
     * Holds the polygons on the map; without them, hideRegions could not remove earlier outlines.
     */
    private final ArrayList<Polygon> outlines = new ArrayList<>();

    /**
     * Replaces the regions with those of GET /api/regions. A failed request keeps the ones held.
     */
    public void load() {
        AppPreferences.getInstance().getApiClient().request("GET", "/api/regions", null, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body) {
                if (code != 200) {
                    Log.d("RegionManager", "regions: " + code);
                    return;
                }
                try {
                    JSONArray list = new JSONObject(body).getJSONArray("regions");
                    // The list is built apart and assigned only at the end, so a JSON error midway
                    // leaves the earlier regions untouched.
                    ArrayList<Region> loaded = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        loaded.add(Region.fromJson(list.getJSONObject(i)));
                    }
                    regions = loaded;
                } catch (JSONException e) {
                    Log.e("RegionManager", "regions", e);
                }
            }
        });
    }

    /** The region whose id or, ignoring case, name is the one given; null when none is. */
    public Region getRegion(String idOrName) {
        // The first match in list order wins. Ids are compared exactly and names ignoring case; a
        // null argument matches nothing and gives null.
        for (Region region : regions) {
            if (region.getId().equals(idOrName) || region.getName().equalsIgnoreCase(idOrName)) {
                return region;
            }
        }
        return null;
    }

    /** The region whose centre is nearest the point; null without a point or regions. */
    public Region getNearestRegion(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        Region nearest = null;
        // Starting at the largest float makes the first region the nearest so far. On ties, the
        // earlier region is kept.
        float nearestDistance = Float.MAX_VALUE;
        // distanceBetween writes metres into distance[0]; the one array is reused for every
        // region.
        float[] distance = new float[1];
        for (Region region : regions) {
            LatLng center = region.getCenter();
            // Distance is measured to each centre, not to the bounds, so a point inside a large
            // region can come out nearer a small neighbour's centre.
            Location.distanceBetween(latLng.latitude, latLng.longitude, center.latitude, center.longitude, distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = region;
            }
        }
        return nearest;
    }

    /** The regions whose bounds contain the point. */
    public ArrayList<Region> getRegionsAt(LatLng latLng) {
        ArrayList<Region> found = new ArrayList<>();
        for (Region region : regions) {
            // Overlapping regions are all returned; a point inside none gives an empty list.
            if (region.contains(latLng)) {
                found.add(region);
            }
        }
        return found;
    }

    /** Stores the ids, comma separated, in the default preferences; null removes them. */
    public void setSelectedRegionIds(ArrayList<String> ids) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext()).edit();
        if (ids == null) {
            editor.remove(SELECTED_REGION_IDS_KEY);
        } else {
            // An empty list stores an empty string rather than removing the key.
            editor.putString(SELECTED_REGION_IDS_KEY, TextUtils.join(",", ids));
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /** Draws every region's outline, replacing the ones drawn before. */
    public void showRegions(GoogleMap map) {
        // Removing first keeps repeated calls from stacking outlines on top of each other.
        hideRegions();
        for (Region region : regions) {
            LatLng sw = region.getSouthWest();
            LatLng ne = region.getNorthEast();
            // The corners go south-west, north-west, north-east, south-east; the map closes the
            // ring back to the first point.
            outlines.add(map.addPolygon(new PolygonOptions().add(sw, new LatLng(ne.latitude, sw.longitude),
                    ne, new LatLng(sw.latitude, ne.longitude))));
        }
    }

    public void hideRegions() {
        for (Polygon outline : outlines) {
            outline.remove();
        }
        // Clearing after removal makes a second call do nothing.
        outlines.clear();
    }
}
