/*
 * Holds the process-wide application object, configures the purchases library at startup and
 * stores in AppPreferences each location broadcast inside the app. getInstance and getAppContext
 * work only once onCreate has run, because that is where the static instance is set.
 */
package com.ixvalio.snowforecast;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;

import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

/**
 * The application: reachable from anywhere through getInstance(). It sets up purchases and keeps
 * the last location that LocationService broadcasts.
 */
public class SFLApplication extends Application {

    private static SFLApplication instance;

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The location arrives as a Parcelable extra under "loc", and each broadcast
            // overwrites the stored last location.
            Location location = intent.getParcelableExtra("loc");
            AppPreferences.getInstance().setLastLocation(location);
        }
    };

    public static SFLApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other steps so that anything they reach can already use getInstance and
        // getAppContext.
        instance = this;
        Purchases.configure(new PurchasesConfiguration.Builder(this, getString(R.string.purchases_api_key)).build());
        IntentFilter filter = new IntentFilter("com.cemas.snowforecast.intent.action.LOCATION_CHANGED");
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // sent from within the app reach it; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(locationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationReceiver, filter);
        }
    }
}
