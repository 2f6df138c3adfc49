/*
 * Looks up the spot named by the "spot_id" extra and titles the screen with its name in upper
 * case. It builds the piste URL from the spot's URL name, with the stored units and the user token
 * as the query. The WebView runs JavaScript, fits the page to its width, and uses
 * EyeballActivity's auth client for the URL's host.
 */
package com.ixvalio.snowforecast;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import model.Spot;

/**
 * Shows the piste map page of the spot given as "spot_id" in a WebView, in the stored units,
 * answering HTTP auth as the eyeball page does.
 */
public class PisteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_piste);
        WebView webView = findViewById(R.id.webview);

        Bundle extras = getIntent().getExtras();
        // Without extras, nothing is loaded.
        if( extras != null ) {
            Spot spot = AppPreferences.getInstance().getSpotStore().getSpot(extras.getLong( "spot_id" ));
            this.setTitle( spot.getName().toUpperCase() );

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
            // Falls back to SettingsOptions' default units when none are stored.
            String units = sharedPreferences.getString( AppPreferences.KEY_UNITS, SettingsOptions.getDefaultUnits().name() );
            String query = "?units=" + units + "&app_user_token=" + AppPreferences.getInstance().getUserToken();
            String url = SettingsOptions.buildUrl( R.string.piste_url, spot.getUrlName(), query );

            webView.getSettings().setJavaScriptEnabled(true);
            // Overview mode together with a wide viewport makes the page load zoomed out to fit
            // the screen width.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // The client gets the host part of the same URL that is loaded next.
            webView.setWebViewClient(new EyeballActivity.AuthWebViewClient( Uri.parse(url).getHost() ) );
            webView.loadUrl( url );
        }
    }
}
