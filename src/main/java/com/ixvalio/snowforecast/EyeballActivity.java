/*
 * Shows a spot's eyeball report page in a WebView. onCreate reads the spot_id extra, looks up the
 * spot, builds the page URL from the spot slug plus a units and user-token query, and loads it
 * with JavaScript on. AuthWebViewClient answers HTTP authentication challenges for the page host
 * or the app host. JsBridge, exposed to the page as Android, closes the screen when the page
 * reports a submitted report. Without extras nothing is loaded.
 */
package com.ixvalio.snowforecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import model.Spot;

public class EyeballActivity extends BaseActivity {

    private SettingsOptions.Units units = SettingsOptions.Units.metric;

    static class AuthWebViewClient extends WebViewClient {

        private final String authHost;

        AuthWebViewClient( String authHost ) {
            this.authHost = authHost;
        }

        /**
         * Host names are compared ignoring case. A challenge from any other host, or one with a
         * null host, gets the default WebViewClient handling.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if( host != null && ( host.equalsIgnoreCase(authHost) || host.equalsIgnoreCase(AppPreferences.getInstance().getHost()) ) ) {
                handler.proceed(AppPreferences.getInstance().getStagingUsername(), AppPreferences.getInstance().getStagingPassword() );
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

    }

    public class JsBridge {
        Context context;
        JsBridge( Context context ) {
            this.context = context;
        }

        @JavascriptInterface
        public void callbackHandler(String eventName) {
            if( eventName.equalsIgnoreCase("eyeball_report_submitted") ){
                finish();
            }
        }
    }

    /**
     * With metric units this yields "?units=metric&app_user_token=" followed by the stored token.
     */
    private String buildUnitsQuery() {
        return "?units=" + units.name() + "&app_user_token=" + AppPreferences.getInstance().getUserToken();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eyeball);
        WebView webView = findViewById(R.id.webview);
        String userAgent = webView.getSettings().getUserAgentString();

        // Appended to the default user agent, so requests from this WebView carry an app
        // identifier and build number.
        userAgent += " ExampleApp/3.3.03(2033)";

        long spotId = 0;

        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            spotId = extras.getLong( "spot_id" );
            Spot spot = AppPreferences.getInstance().getSpotStore().getSpot(spotId);
            this.setTitle( "EYEBALL REPORTS" );

            // Read before the URL is built, so the page loads in the chosen units.
            // The stored name must match a Units constant, or valueOf throws.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
            String u = sharedPreferences.getString( AppPreferences.KEY_UNITS, SettingsOptions.getDefaultUnits().name() );
            units = SettingsOptions.Units.valueOf(u);

            String url = SettingsOptions.buildUrl( R.string.eyeball_url, spot.getSlug(), buildUnitsQuery() );
            Log.d("EyeballActivity", "onCreate: " + url );

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.getSettings().setUserAgentString(userAgent);
            // The auth client is given the host of the built URL, so challenges from the page's
            // own host are answered.
            webView.setWebViewClient(new AuthWebViewClient( Uri.parse(url).getHost() ) );
            webView.addJavascriptInterface( new JsBridge(this), "Android" );
            webView.loadUrl(url );
        }
    }

}
