/*
 * A country read from server JSON. Only its name is kept, and a missing name throws.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    private final String name;

    public Country(JSONObject json) throws JSONException {
        name = json.getString("name");
    }

    public String getName() {
        return name;
    }
}
