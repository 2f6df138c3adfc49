package com.ixvalio.snowforecast;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map screen that places one fixed marker and centres the camera on it.
 */
public class JunkMapsActivity extends FragmentActivity implements OnMapReadyCallback {

	private GoogleMap map;

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		// The coordinates are fixed, not taken from any spot.
		double lat = -34;
		double lng = 151;
		// Add a marker in Sydney and move the camera
		LatLng sydney = new LatLng(lat, lng);
		map.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
		map.moveCamera(CameraUpdateFactory.newLatLng(sydney));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junkmaps);

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady runs once the map is ready. The layout must contain a SupportMapFragment with
		// id map.
		mapFragment.getMapAsync(this);
	}

}
