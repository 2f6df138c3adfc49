/*
 * Holds one offer from the server as an immutable value. It is exposed to the map clustering
 * library through ClusterItem, which reads its position, title and snippet.
 */
package model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local offer shown as a marker on the terrain map. The rose ("1" to "3") picks the drawable
 * offers_rose_<rose>.
 */
public class OfferItem implements ClusterItem {

    private final long id;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String rose;
    private final String link;
    private final LatLng position;

    public OfferItem(long id, String title, String subtitle, String description, String rose, String link, LatLng position) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.rose = rose;
        this.link = link;
        this.position = position;
    }

    /** Reads one entry of GET /api/offers. */
    public static OfferItem fromJson(JSONObject json) throws JSONException {
        // id, title, rose, lat and lng are required and throw when missing. subtitle, description
        // and link become empty strings instead.
        return new OfferItem(json.getLong("id"), json.getString("title"), json.optString("subtitle"),
                json.optString("description"), json.getString("rose"), json.optString("link"),
                new LatLng(json.getDouble("lat"), json.getDouble("lng")));
    }

    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getRose() {
        return rose;
    }

    public String getLink() {
        return link;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        // The marker snippet is the subtitle, so an offer without one shows an empty snippet.
        return subtitle;
    }
}
