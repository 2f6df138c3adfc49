/*
 * Runs as a started, sticky service that listens to the network and GPS location providers and
 * rebroadcasts each new fix within this app. onCreate asks the system LocationManager for updates
 * from both providers, each through its own ProviderListener, and onDestroy removes both. A
 * provider that is missing or not permitted is logged and skipped, so the service keeps running
 * with whichever provider registered.
 */
package com.ixvalio.snowforecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationService extends Service {

	private static final String TAG = "LocationService";
	private LocationManager locationManager = null;
	/**
	 * Index 0 serves GPS and index 1 the network provider; onCreate relies on this order.
	 */
	ProviderListener []listeners = {new ProviderListener("gps"), new ProviderListener("network")};

	private void initializeLocationManager() {
		Log.e(TAG, "initializeLocationManager");
		// Fetched once and reused; onDestroy checks it for null before removing listeners.
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");

		initializeLocationManager();
		
		try {
			// Updates arrive at most every 300 ms and only after 3 m of movement.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 3, listeners[1]);
		} catch (SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "network provider does not exist, " + ex.getMessage());
		}

		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 3, listeners[0]);
		} catch (SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "gps provider does not exist " + ex.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy");
		super.onDestroy();
		if (locationManager != null) {
			for (int i = 0; i < listeners.length; i++) {
				try {
					locationManager.removeUpdates(listeners[i]);
				} catch (Exception ex) {
					Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the listeners.
		return START_STICKY;
	}

	private class ProviderListener implements LocationListener {

		Location lastLocation;

		public ProviderListener(String provider) {
			Log.e(TAG, "LocationListener " + provider);
			// Seeds an empty Location with the provider name; each fix then copies over it.
			lastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.e(TAG, "onLocationChanged: " + location);

			// lastLocation keeps a copy of the latest fix from this provider.
			lastLocation.set(location);
			// The fix travels in the "loc" extra as a Location, to this app's own receiver only.
			Intent copyIntent = new Intent("com.cemas.snowforecast.intent.action.LOCATION_CHANGED");
			copyIntent.setPackage(getPackageName());
			copyIntent.putExtra("loc", location);

			getApplicationContext().sendBroadcast(copyIntent);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e(TAG, "onProviderDisabled: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e(TAG, "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e(TAG, "onStatusChanged: " + provider);
		}
	}

}
