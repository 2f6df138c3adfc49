/*
 * Requests the resort list and builds fresh Spot and ForecastSettings maps from it. Both maps go
 * to the spot store in a single replace call, and then the HTTP code is reported to the listener.
 */
package model;

import android.util.Log;

import com.ixvalio.snowforecast.ApiClient;
import com.ixvalio.snowforecast.AppPreferences;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the resorts and the user's resorts (favourites with their settings) into the spot store.
 */
public class ResortLoader {

    /**
     * Must be set before load, because it is called on every result, whether the load succeeded or
     * not.
     */
    public ResortLoadListener listener;

    /**
     * Fetches GET /api/resorts and tells the listener the HTTP code; the store changes only on a
     * readable 200. loading is the caller's own flag and does not change the request.
     */
    public void load(boolean loading) {
        Log.d("ResortLoader", "load: " + loading);
        AppPreferences.getInstance().getApiClient().request("GET", "/api/resorts", null, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body) {
                if (code == 200) {
                    try {
                        fill(new JSONObject(body));
                    } catch (JSONException e) {
                        Log.d("ResortLoader", "unreadable resorts: " + e.getMessage());
                    }
                }
                // Called even when the body could not be read, so a 200 here does not prove the
                // store changed.
                listener.onLoadComplete(code);
            }
        });
    }

    private void fill(JSONObject json) throws JSONException {
        LinkedHashMap<Long, Spot> spots = new LinkedHashMap<>();
        JSONArray jsonSpots = json.getJSONArray("spots");
        for (int i = 0; i < jsonSpots.length(); i++) {
            Spot spot = new Spot(jsonSpots.getJSONObject(i));
            spots.put(spot.getId(), spot);
        }
        LinkedHashMap<Long, ForecastSettings> settings = new LinkedHashMap<>();
        JSONArray userResorts = json.optJSONArray("user_resorts");
        // user_resorts may be absent. The loop then runs zero times and no spot becomes a
        // favourite.
        for (int i = 0; userResorts != null && i < userResorts.length(); i++) {
            JSONObject userResort = userResorts.getJSONObject(i);
            Spot spot = spots.get(userResort.getLong("spot_id"));
            // Entries that name a spot missing from the list are skipped.
            if (spot != null) {
                // The spots are new objects built from this response, so only the user's resorts
                // end up marked and the rest stay false.
                spot.setFavorite(true);
                settings.put(spot.getId(), new ForecastSettings(spot, userResort));
            }
        }
        // Runs last, so a JSONException anywhere above leaves the store untouched.
        AppPreferences.getInstance().getSpotStore().replace(spots, settings);
    }
}
