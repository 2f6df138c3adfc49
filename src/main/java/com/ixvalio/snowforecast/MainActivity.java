/*
 * Lists the user's resort settings from AppPreferences with the pinned spot moved to the top. The
 * list refreshes on every resume and whenever a local broadcast reports the resorts loaded. Rows
 * open ForecastActivity with request code 5, and row buttons open ConfigureActivity with request
 * code 4, each for the resort's spot id. onCreate opens the quick-link resort on a fresh start,
 * and onResume starts or stops LocationService by the follow-me setting. Logout posts to the
 * server, then clears the login, broadcasts it and returns to the splash.
 */
package com.ixvalio.snowforecast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.ArrayList;

import model.ForecastSettings;
import types.NotificationAction;

/**
 * The main screen the splash opens: the user's resorts, the pinned one first. A row opens the
 * resort's forecast and its button the resort's settings; the menu opens the maps, settings,
 * about, and logs out.
 */
public class MainActivity extends BaseActivity {

    /**
     * The same local action AppPreferences uses for its purchase notice; the receiver acts only on
     * the resorts-loaded action.
     */
    private static final String NOTIFICATION = "com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION";

    /**
     * Created in onCreate, which runs before the first onResume fills it.
     */
    private ResortAdapter adapter;

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions on this channel, such as logout, are ignored here.
            if (NotificationAction.resortsLoaded.name().equals(intent.getStringExtra("action"))) {
                refreshResorts();
            }
        }
    };

    /**
     * Shows the name of a resort and a button to its settings.
     */
    private class ResortAdapter extends ArrayAdapter<ForecastSettings> {

        ResortAdapter() {
            super(MainActivity.this, R.layout.resort_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The button listener is replaced on each
            // call, so a reused row opens its current resort.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.resort_row, parent, false);
            final ForecastSettings settings = getItem(position);
            ((TextView) row.findViewById(R.id.txt_resort_name)).setText(settings.getSpot().getName());
            row.findViewById(R.id.btn_configure_resort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSpotScreen(ConfigureActivity.class, settings.getSpot().getId(), 4);
                }
            });
            return row;
        }
    }

    private void refreshResorts() {
        // -1 when nothing is pinned.
        long pinnedId = PreferenceManager.getDefaultSharedPreferences(this).getLong(AppPreferences.SPOT_ID_KEY, -1);
        // A copy, so reordering leaves the list returned by the store untouched.
        ArrayList<ForecastSettings> resorts = new ArrayList<>(AppPreferences.getInstance().getAllForecastSettings());
        for (int i = 0; i < resorts.size(); i++) {
            if (resorts.get(i).getSpot().getId() == pinnedId) {
                // Moves the first match to index 0 and keeps the rest in order. For example, [A,
                // B, P, C] with P pinned becomes [P, A, B, C].
                resorts.add(0, resorts.remove(i));
                break;
            }
        }
        // Replaces every row, so resorts removed elsewhere disappear from the list.
        adapter.clear();
        adapter.addAll(resorts);
    }

    private void openSpotScreen(Class<?> screen, long spotId, int requestCode) {
        Intent intent = new Intent(this, screen);
        // The spot screens read the spot from the "spot_id" extra.
        intent.putExtra("spot_id", spotId);
        startActivityForResult(intent, requestCode);
    }

    private void openMap(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        // The maps get -1 in place of a spot id.
        intent.putExtra("spot_id", -1L);
        startActivity(intent);
    }

    /**
     * The login is forgotten locally whatever the server answers, so a user offline can still
     * log out.
     */
    private void logout() {
        AppPreferences.getInstance().getApiClient().request("POST", "/api/logout", new JSONObject(), new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body) {
                // Cleared before the broadcast and before the splash starts, so both see the user
                // signed out.
                AppPreferences.getInstance().clearLogin();
                Intent notification = new Intent(NOTIFICATION);
                notification.putExtra("action", NotificationAction.logout.name());
                LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).sendBroadcast(notification);
                Intent splash = new Intent(MainActivity.this, SplashActivity.class);
                // If a splash is already in the task, the screens above it are closed instead of a
                // new one being stacked on top.
                splash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(splash);
                // Closes this screen as well.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adapter = new ResortAdapter();
        ListView list = findViewById(R.id.list_resorts);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSpotScreen(ForecastActivity.class, adapter.getItem(position).getSpot().getId(), 5);
            }
        });

        // Registered with the application context's manager and removed in onDestroy, so the list
        // follows resort loads even while the screen is paused.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext())
                .registerReceiver(notificationReceiver, new IntentFilter(NOTIFICATION));

        // The quick link opens its forecast once, when the app starts, if it is still one of the
        // user's resorts.
        long quickLinkId = PreferenceManager.getDefaultSharedPreferences(this).getLong(AppPreferences.KEY_QUICK_LINK, -1);
        // savedInstanceState is null only on a fresh create, so a rotation or recreation does not
        // reopen the quick link; -1 means none is set.
        if (savedInstanceState == null && quickLinkId > -1 && AppPreferences.getInstance().getForecastSettings(quickLinkId) != null) {
            openSpotScreen(ForecastActivity.class, quickLinkId, 5);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screens opened from here, such as the weather map, may have changed the resorts or the pin.
        refreshResorts();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intent service = new Intent(this, LocationService.class);
        // Follow-me defaults to on, so the service starts unless the user turned it off.
        if (preferences.getBoolean(AppPreferences.KEY_FOLLOW_ME, true)) {
            startService(service);
        } else {
            stopService(service);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so no broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_forecasts_map:
                openMap(WeatherMapActivity.class);
                return true;
            case R.id.action_terrain_map:
                openMap(TerrainMapActivity.class);
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_logout:
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
