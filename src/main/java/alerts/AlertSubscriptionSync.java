/*
 * Builds one JSON body with the sound preference and one subscription entry per resort setting,
 * then posts it to the alert subscriptions endpoint through the shared ApiClient. The optional
 * listener hears onSyncStarted just before the request is queued. It hears onSyncFinished with the
 * code and body on the main looper. With no listener the post still goes out and its answer is
 * dropped.
 */
package alerts;

import android.preference.PreferenceManager;

import com.ixvalio.snowforecast.ApiClient;
import com.ixvalio.snowforecast.AppPreferences;
import com.ixvalio.snowforecast.SFLApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ForecastSettings;

/**
 * Sends the notification sound setting and the alert settings of the user's resorts to the server.
 */
public class AlertSubscriptionSync {

    /**
     * Read both when the request starts and when it ends, so a listener set after sync() still
     * hears the result.
     */
    public AlertSyncListener listener;

    /**
     * Sends the settings of every resort in the store.
     */
    public void sync() {
        sync(AppPreferences.getInstance().getAllForecastSettings());
    }

    public void sync(List<ForecastSettings> settings) {
        JSONObject body = new JSONObject();
        try {
            body.put("sound", PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext())
                    .getBoolean(AppPreferences.KEY_SOUND, true));
            JSONArray subscriptions = new JSONArray();
            for (ForecastSettings s : settings) {
                // An empty list still sends an empty "subscriptions" array.
                subscriptions.put(s.toSubscription());
            }
            body.put("subscriptions", subscriptions);
        } catch (JSONException e) {
            // If building the body fails, the call throws before the listener is told anything and
            // nothing is sent.
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            listener.onSyncStarted();
        }
        AppPreferences.getInstance().getApiClient().request("POST", "/api/alert_subscriptions", body, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String response) {
                if (listener != null) {
                    listener.onSyncFinished(code, response);
                }
            }
        });
    }
}
