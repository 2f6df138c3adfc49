/*
 * Fetches the offers through the shared ApiClient. A freshly built map is swapped in only once the
 * whole response has been read.
 */
package model;

import android.util.Log;

import com.ixvalio.snowforecast.ApiClient;
import com.ixvalio.snowforecast.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offers from the server, by id, in the order it lists them.
 */
public class OfferStore {

    /**
     * Replaced rather than changed in place, so a map a caller already holds stays as it was after
     * a reload.
     */
    private Map<Long, OfferItem> offers = new LinkedHashMap<>();

    /**
     * Replaces the offers with those of GET /api/offers. A failed request keeps the ones held.
     */
    public void load() {
        AppPreferences.getInstance().getApiClient().request("GET", "/api/offers", null, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body) {
                // Any answer other than 200 keeps the offers already held and is only logged.
                if (code != 200) {
                    Log.d("OfferStore", "offers: " + code);
                    return;
                }
                try {
                    JSONArray list = new JSONObject(body).getJSONArray("offers");
                    Map<Long, OfferItem> loaded = new LinkedHashMap<>();
                    for (int i = 0; i < list.length(); i++) {
                        OfferItem offer = OfferItem.fromJson(list.getJSONObject(i));
                        // A repeated id keeps its first place in the order but takes the later
                        // entry's data.
                        loaded.put(offer.getId(), offer);
                    }
                    // Assigned only after every entry has parsed. One bad entry throws to the
                    // catch, and the old offers stay.
                    offers = loaded;
                } catch (JSONException e) {
                    Log.e("OfferStore", "offers", e);
                }
            }
        });
    }

    public Map<Long, OfferItem> getOffers() {
        return offers;
    }
}
