/*
 * Reads a place's id, name and nested country from server JSON. If any of the three is missing the
 * constructor throws, so a Location is always complete.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place a spot belongs to, within a country.
 */
public class Location {

    private final long id;
    private final String name;
    private final Country country;

    public Location(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.getString("name");
        // Country parses the nested object, and it in turn requires a name.
        country = new Country(json.getJSONObject("country"));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Country getCountry() {
        return country;
    }
}
