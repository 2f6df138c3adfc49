/*
 * A lazily created singleton holding process-wide state. That state covers the login saved in the
 * default SharedPreferences, the host choice, the spot store and resort loader, the lazily built
 * ApiClient, RegionManager and OfferStore, the spot groups and the subscription flag. The two
 * caches and refreshData do blocking work and belong off the main thread. The resort cache builds
 * spot groups only from spots already in the store, so it has to follow the resort load. The sync
 * task checks the "premium" entitlement, broadcasts when it turns active, and answers
 * subscriptionCallback.
 */
package com.ixvalio.snowforecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alerts.AlertSubscriptionSync;
import model.BooleanCallback;
import model.ForecastSettings;
import model.OfferStore;
import model.ResortLoader;
import model.Spot;
import model.SpotStore;
import models.RegionManager;
import models.SpotGroup;
import types.NotificationAction;

/**
 * The app's shared state: the signed-in user, the server host, the loaded resorts and their
 * settings, the regions, offers and spot groups, and the subscription state.
 */
public class AppPreferences {

    /**
     * Keys of values that the activities read from the default preferences.
     */
    public static final String KEY_UNITS = "units";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_LANGUAGE_CHANGED = "languageChanged";
    public static final String KEY_FOLLOW_ME = "followMe";
    public static final String KEY_QUICK_LINK = "quickLink";
    public static final String SPOT_ID_KEY = "pinnedSpotId";

    /**
     * Package-private keys under which the login is saved, read by init and removed by clearLogin.
     */
    static final String KEY_USER_NAME = "userName";
    static final String KEY_USER_EMAIL = "userEmail";
    static final String KEY_USER_TOKEN = "userToken";
    static final String KEY_SESSION_KEY = "sessionKey";

    /**
     * Created on the first getInstance and kept for the life of the process.
     */
    private static AppPreferences instance;

    /**
     * A cache that the splash refreshes off the main thread once the resorts are loaded.
     */
    public interface Cache {
        void refresh();
    }

    /**
     * Answered with whether the "premium" entitlement is active each time the sync task runs.
     */
    public BooleanCallback subscriptionCallback;

    /**
     * The app context's default SharedPreferences, the same store the activities open through
     * PreferenceManager.
     */
    private final SharedPreferences preferences;
    private final SpotStore spotStore = new SpotStore();
    private final ResortLoader resortLoader = new ResortLoader();
    private ApiClient apiClient;
    private RegionManager regionManager;
    private OfferStore offerStore;
    /**
     * Starts empty and is only ever replaced whole by the resort cache, never edited in place
     * here.
     */
    private List<SpotGroup> spotGroups = new ArrayList<>();

    /**
     * Empty strings, not null, mean no user; isLoggedIn and the ApiClient headers test for
     * emptiness.
     */
    private String name = "";
    private String email = "";
    private String userToken = "";
    private String sessionKey = "";
    /**
     * Set only through setDomainIsStaging and never saved, so every new process starts on the
     * regular host.
     */
    private boolean domainIsStaging = false;
    private String stagingUsername = "";
    private String stagingPassword = "";
    private Location lastLocation;
    /**
     * The last entitlement answer, kept so that the purchase broadcast goes out only on a change
     * to active.
     */
    private boolean subscribed = false;

    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    // A missing "premium" entitlement counts as not subscribed, the same as an
                    // inactive one.
                    EntitlementInfo premium = customerInfo.getEntitlements().get("premium");
                    onSubscription(premium != null && premium.isActive());
                }

                @Override
                public void onError(PurchasesError error) {
                    // A failed lookup reports not subscribed, so a network error also clears the
                    // flag and the callback hears false.
                    onSubscription(false);
                }
            });
        }
    };

    private final Cache resortCache = new Cache() {
        /** Fetches the spot groups and fills them with the loaded spots of each group. */
        @Override
        public void refresh() {
            // Blocks on the calling thread, which is why refresh must be called off the main
            // thread.
            ApiClient.Response response = getApiClient().execute("GET", "/api/spot_groups", null);
            // Any other code, including -1 for no connection, leaves the current groups in place.
            if (response.code != 200) {
                return;
            }
            try {
                List<SpotGroup> groups = new ArrayList<>();
                // A missing "groups", "id", "name" or "spot_ids" key throws, and the whole answer
                // is then dropped.
                JSONArray jsonGroups = new JSONObject(response.body).getJSONArray("groups");
                for (int i = 0; i < jsonGroups.length(); i++) {
                    JSONObject g = jsonGroups.getJSONObject(i);
                    SpotGroup group = new SpotGroup(g.getLong("id"), g.getString("name"));
                    groups.add(group);
                    JSONArray spotIds = g.getJSONArray("spot_ids");
                    for (int j = 0; j < spotIds.length(); j++) {
                        // Ids not yet in the store are skipped. For example, spot_ids [3, 7] with
                        // only spot 3 loaded gives a group of one spot.
                        Spot spot = spotStore.getSpot(spotIds.getLong(j));
                        if (spot != null) {
                            group.getSpots().add(spot);
                        }
                    }
                }
                // Published only after every group has parsed, so a half-read answer never
                // replaces the old list.
                spotGroups = groups;
            } catch (JSONException e) {
                // An unreadable answer keeps the groups already held.
                Log.d("AppPreferences", "resort groups: " + e.getMessage());
            }
        }
    };

    private final Cache dataCache = new Cache() {
        @Override
        public void refresh() {
            // Goes through getOfferStore, so the store is created on first use.
            getOfferStore().load();
        }
    };

    private AppPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext());
        // Loads the saved login at once, so isLoggedIn is right from the first getInstance.
        init();
    }

    /**
     * Synchronized so that two threads calling at the same time get the same single instance.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Reads the signed-in user saved by SettingsOptions.saveUser.
     */
    public void init() {
        // Missing values come back as empty strings, which isLoggedIn reads as signed out.
        name = preferences.getString(KEY_USER_NAME, "");
        email = preferences.getString(KEY_USER_EMAIL, "");
        userToken = preferences.getString(KEY_USER_TOKEN, "");
        sessionKey = preferences.getString(KEY_SESSION_KEY, "");
    }

    public boolean isLoggedIn() {
        return !userToken.isEmpty();
    }

    public void clearLogin() {
        // commit writes synchronously, so the keys are gone before init reloads the fields as
        // empty strings.
        preferences.edit().remove(KEY_USER_NAME).remove(KEY_USER_EMAIL).remove(KEY_USER_TOKEN)
                .remove(KEY_SESSION_KEY).commit();
        // Dropping the store means the next user starts with no resorts or settings left over.
        spotStore.clear();
        init();
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * The API host: "stagingHost" or "apiHost" from the preferences, defaulting to the config.
     */
    public String getHost() {
        if (domainIsStaging) {
            // A saved host overrides the one in the resources. With no "apiHost" saved, for
            // example, R.string.api_host is used.
            return preferences.getString("stagingHost", SFLApplication.getAppContext().getString(R.string.staging_host));
        }
        return preferences.getString("apiHost", SFLApplication.getAppContext().getString(R.string.api_host));
    }

    public void setDomainIsStaging(boolean domainIsStaging) {
        this.domainIsStaging = domainIsStaging;
    }

    public boolean isDomainStaging() {
        return domainIsStaging;
    }

    public String getStagingUsername() {
        return stagingUsername;
    }

    public void setStagingUsername(String stagingUsername) {
        this.stagingUsername = stagingUsername;
    }

    public String getStagingPassword() {
        return stagingPassword;
    }

    public void setStagingPassword(String stagingPassword) {
        this.stagingPassword = stagingPassword;
    }

    /**
     * Created lazily under the instance lock, so every caller shares one client and its thread
     * pool.
     */
    public synchronized ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        return apiClient;
    }

    public SpotStore getSpotStore() {
        return spotStore;
    }

    public ResortLoader getResortLoader() {
        return resortLoader;
    }

    public ForecastSettings getForecastSettings(long spotId) {
        return spotStore.getSettings(spotId);
    }

    public ArrayList<ForecastSettings> getAllForecastSettings() {
        return spotStore.getAllSettings();
    }

    /**
     * A spot made a favourite joins the user's resorts on the server, with settings of its own.
     */
    public void saveSpot(Spot spot) {
        // Only a favourite without settings is saved, so calling again for the same spot posts
        // nothing. Empty settings are stored locally before the server answers, and the server's
        // answer is only logged.
        if (spot.isFavorite() && spotStore.getSettings(spot.getId()) == null) {
            spotStore.putSettings(new ForecastSettings(spot, new JSONObject()));
            JSONObject body = new JSONObject();
            try {
                body.put("spot_id", spot.getId());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            getApiClient().request("POST", "/api/user_resorts", body, new ApiClient.Callback() {
                @Override
                public void onResult(int code, String response) {
                    Log.d("AppPreferences", "saveSpot: " + code);
                }
            });
        }
    }

    public void saveFavoriteIds(List<Long> spotIds) {
        // Ids unknown to the store are skipped. Spots that already have settings are marked
        // favourite but send no request.
        for (Long spotId : spotIds) {
            Spot spot = spotStore.getSpot(spotId);
            if (spot != null) {
                spot.setFavorite(true);
                saveSpot(spot);
            }
        }
    }

    /**
     * Sends the changed alert settings of one spot to the server.
     */
    public void saveSettings(ForecastSettings settings) {
        // A one-item list, so the sync posts only this spot's subscription along with the sound
        // flag.
        ArrayList<ForecastSettings> changed = new ArrayList<>();
        changed.add(settings);
        new AlertSubscriptionSync().sync(changed);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public LatLng getLastLatLng() {
        // Null until a location has been set.
        return lastLocation == null ? null : new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    /**
     * Asks the purchases service for the subscription and answers subscriptionCallback.
     */
    public Runnable getSyncTask() {
        return syncTask;
    }

    private void onSubscription(boolean active) {
        // Only a change from not subscribed to active broadcasts. Because subscribed starts false,
        // the first active answer in a process always does.
        if (active && !subscribed) {
            Intent intent = new Intent("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION");
            intent.putExtra("action", NotificationAction.subscriptionPurchased.name());
            LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).sendBroadcast(intent);
        }
        subscribed = active;
        if (subscriptionCallback != null) {
            // Answered on every run, active or not.
            subscriptionCallback.onResult(active);
        }
    }

    public synchronized RegionManager getRegionManager() {
        if (regionManager == null) {
            regionManager = new RegionManager();
        }
        return regionManager;
    }

    public synchronized OfferStore getOfferStore() {
        if (offerStore == null) {
            offerStore = new OfferStore();
        }
        return offerStore;
    }

    public List<SpotGroup> getSpotGroups() {
        return spotGroups;
    }

    /**
     * Loads the forecast regions. Runs off the main thread.
     */
    public void refreshData() {
        // Goes through getRegionManager, so the manager is created on first use.
        getRegionManager().load();
    }

    public Cache getResortCache() {
        return resortCache;
    }

    public Cache getDataCache() {
        return dataCache;
    }
}
