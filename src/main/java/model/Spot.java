/*
 * Holds one resort read from server JSON and serves as a ClusterItem, whose title, snippet and
 * position come from its own fields and its location. Only the favourite flag can change, and
 * ResortLoader sets it for the user's resorts.
 */
package model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.ixvalio.snowforecast.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import models.Region;

/**
 * A ski resort, shown as a clustered marker on the weather map.
 */
public class Spot implements ClusterItem {

    private final long id;
    private final String name;
    private final String title;
    private final String urlName;
    private final String slug;
    private final String regionId;
    private final LatLng position;
    private final Location location;
    private boolean favorite;

    public Spot(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        // A missing title falls back to the name.
        title = json.optString("title", name);
        urlName = json.getString("url_name");
        slug = json.getString("slug");
        // optString gives an empty string when there is no region, and getRegion passes that value
        // on.
        regionId = json.optString("region_id");
        position = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
        location = new Location(json.getJSONObject("location"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        // The snippet is the location's name; the constructor always sets a location, since a
        // missing one throws.
        return location.getName();
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getUrlName() {
        return urlName;
    }

    public String getSlug() {
        return slug;
    }

    public String getRegionId() {
        return regionId;
    }

    public Region getRegion() {
        // Looked up on every call rather than stored.
        return AppPreferences.getInstance().getRegionManager().getRegion(regionId);
    }

    public Location getLocation() {
        return location;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
