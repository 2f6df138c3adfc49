/*
 * Robolectric tests cover the settings, about, walkthrough and follow-me screens against the test
 * server that ServerTestBase provides. The static helpers build on one another. api posts through
 * the app's own client, login registers and saves a signed-in user, and startApp runs the splash
 * until it hands off to the main screen. next and menu consume the intent the previous screen
 * started and build the activity it names. The tests then check on-screen text and also where each
 * choice ends up: saved preferences, stopped services, server state, WebView URLs and broadcasts.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.*;
import android.widget.*;

import androidx.test.runner.lifecycle.*;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    /**
     * Uses the client held by AppPreferences, so the request reaches the same server the app is
     * using. The response body is parsed as a JSON object, and a body that is not JSON makes the
     * test throw.
     */
    static JSONObject api(String path, JSONObject body) throws Exception {
        return new JSONObject(AppPreferences.getInstance().getApiClient().execute("POST", path, body).body);
    }

    /**
     * The register response is not checked, so only the login has to succeed. Saving the login's
     * "user" object is what the screens built afterwards read as a signed-in account.
     */
    static void login() throws Exception {
        JSONObject ann = new JSONObject().put("name", "Ann").put("email", "ann@example.com").put("password", "secret1");
        api("/api/register", ann);
        SettingsOptions.saveUser(api("/api/login", ann).getJSONObject("user"));
    }

    /**
     * The splash starts the main screen asynchronously, so waitFor polls with peek, which leaves
     * the intent queued. getNextStartedActivity then consumes it, so later next() calls see the
     * main screen's intents instead of this one. Main is built from the splash's own intent, so
     * any extras it carries arrive.
     */
    static Activity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /**
     * Consumes the newest started intent of from and fails if it targets another class. If nothing
     * was started, the intent is null and the call throws. The activity is built from that same
     * intent so its extras reach it.
     */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A null main builds a bare MainActivity without the splash, which is how the signed-out
     * checks reach a menu.
     */
    static <T extends Activity> T menu(Activity main, int item, Class<T> cls) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        shadowOf(main).clickMenuItem(item);
        return next(main, cls);
    }

    /**
     * Joins each TextView's text with one space and trims the trailing one. For example, the units
     * and sound rows showing "imperial" and "on" give "imperial on", and an empty id list gives
     * "".
     */
    static String text(Activity a, int... ids) {
        String s = "";
        for (int id : ids) {
            s += ((TextView) a.findViewById(id)).getText() + " ";
        }
        return s.trim();
    }

    /** Taps a row, which opens its context menu, and picks an item. */
    static void choose(Activity a, int row, int position) {
        a.findViewById(row).performClick();
        // Assumes the click raised an AlertDialog with a list. position is the index of the list
        // item picked.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
    }

    static void idle() {
        // Runs every task queued on the main looper, such as a recreation posted by a language
        // change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
        // Before anyone signs in, the link row reads "None available" and is disabled.
        SettingsActivity s = menu(null, R.id.action_settings, SettingsActivity.class);
        assertEquals("None available", text(s, R.id.txt_link));
        assertFalse(s.findViewById(R.id.ll_link).isEnabled());

        login();
        Activity main = startApp();
        s = menu(main, R.id.action_settings, SettingsActivity.class);
        // The order of these ids matches the word order of the expected strings below.
        int[] rows = {R.id.txt_units, R.id.txt_sound, R.id.txt_follow, R.id.txt_link, R.id.txt_language};
        assertEquals("imperial on on None English", text(s, rows));
        // Picking item 0 for units, and item 1 for sound, follow and link, turns "imperial on on
        // None" into "metric off off Chamonix", as the next assertion shows.
        choose(s, R.id.ll_units, 0);
        choose(s, R.id.ll_sound, 1);
        choose(s, R.id.ll_follow, 1);
        choose(s, R.id.ll_link, 1);
        assertEquals("metric off off Chamonix English", text(s, rows));
        choose(s, R.id.ll_language, 1);
        // The language pick only destroys the screen after the queued work runs.
        idle();
        assertTrue(s.isDestroyed());
        // The device locale is set to US English, so the German screen that follows must come from
        // the saved language, not from the system configuration.
        RuntimeEnvironment.setQualifiers("en-rUS");

        main = startApp();
        // Follow turned off means the next start stops LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        // The sound choice was saved on the server as well as locally, because the alert
        // subscription now reports sound as false.
        assertFalse(api("/api/alert_subscriptions", new JSONObject()).getBoolean("sound"));
        String url = shadowOf((WebView) next(main, ForecastActivity.class).findViewById(R.id.webview)).getLastLoadedUrl();
        // The forecast URL carries all three saved choices: metric units, the linked resort's path
        // and lang=de.
        assertTrue(url, url.contains("/forecast/chamonix?units=metric&") && url.endsWith("&lang=de"));
        s = menu(main, R.id.action_settings, SettingsActivity.class);
        assertEquals("EINSTELLUNGEN Deutsch", s.getTitle() + " " + text(s, R.id.txt_language));
    }

    @Test
    public void tapSequenceTurnsOnStaging() throws Exception {
        login();
        SettingsActivity s = menu(startApp(), R.id.action_settings, SettingsActivity.class);
        // With labels[i / 5], each entry gets five taps in a row, giving 40 taps over the 8
        // entries: units, sound, follow, link, then sound, units, follow, link.
        int[] labels = {R.id.lbl_units, R.id.lbl_sound, R.id.lbl_follow, R.id.lbl_link, R.id.lbl_sound, R.id.lbl_units,
                R.id.lbl_follow, R.id.lbl_link};
        for (int i = 0; i < 40; i++) {
            s.findViewById(labels[i / 5]).performClick();
            // After the first 20 taps, when the first four labels are done, there is still no
            // toast, so only the full sequence switches the app.
            if (i == 19) {
                assertNull(ShadowToast.getLatestToast());
            }
        }
        assertEquals("App set to STAGING", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, s.findViewById(R.id.txt_pw).getVisibility());
        ((TextView) s.findViewById(R.id.txt_username)).setText("tester");
        s.onBackPressed();
        // With a username but no password, back is refused with a toast and the screen stays open.
        assertEquals("Please first set a staging username and password.", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        ((TextView) s.findViewById(R.id.txt_pw)).setText(" pw1 ");
        s.onBackPressed();
        assertTrue(s.isFinishing());

        // Next start, production host unreachable.
        pointAppAtServer();
        // apiHost is overwritten with an unreachable address after pointAppAtServer, so the
        // forecast below is loaded with that host saved.
        PreferenceManager.getDefaultSharedPreferences(s).edit().putString("apiHost", "localhost:1").commit();
        ListView list = startApp().findViewById(R.id.list_resorts);
        // Clicks the first resort row, and the main activity it belongs to starts the forecast.
        list.performItemClick(null, 0, 0);
        WebView web = next((Activity) list.getContext(), ForecastActivity.class).findViewById(R.id.webview);
        String[] sent = new String[1];
        // Calls the WebView client's auth callback directly, with a handler that records what
        // proceed receives. The expected value "tester:pw1" shows that the staging username and
        // the trimmed password are answered.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            public void proceed(String username, String password) {
                sent[0] = username + ":" + password;
            }
        }, "localhost", "staging");
        assertEquals("tester:pw1", sent[0]);
    }

    @Test
    public void aboutShowsTheUserAndOpensLinks() throws Exception {
        // With this saved user, which has a token and an email value that is not an address but no
        // name, the about screen hides the email row.
        SettingsOptions.saveUser(new JSONObject().put("email", "bo at home").put("token", "t"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, menu(main, R.id.action_about, AboutActivity.class).findViewById(R.id.ll_email).getVisibility());

        login();
        AboutActivity about = menu(main, R.id.action_about, AboutActivity.class);
        // The version shown on the screen is part of the joined text.
        assertEquals("Ann ann@example.com 3.3.03", text(about, R.id.txt_user, R.id.txt_email, R.id.txt_version));
        String pages = "https://localhost:" + server.port() + "/pages/";
        // Entries pair with ids by index. The checks use startsWith, so anything the app appends
        // after each prefix, such as the mail body, is allowed. The page URLs are built from the
        // test server's port.
        String[] opened = {pages + "privacy", pages + "delete_account", pages + "terms", "mailto:app-support@exampleapp.example?subject=Info%20request%20from%20Ann%20ann%40example.com&body=",
                "https://www.facebook.com/", "https://twitter.com/", "https://www.instagram.com/"};
        int[] ids = {R.id.txt_privacy, R.id.txt_deluserdata, R.id.txt_terms, R.id.txt_support, R.id.img_fb, R.id.img_twitter, R.id.img_instagram};
        for (int i = 0; i < ids.length; i++) {
            about.findViewById(ids[i]).performClick();
            assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith(opened[i]));
        }
    }

    @Test
    public void walkthroughFollowsThePager() {
        // No sign-in is needed; the walkthrough is reached from a bare main screen.
        AboutActivity about = menu(null, R.id.action_about, AboutActivity.class);
        about.findViewById(R.id.btn_slides).performClick();
        SlidesActivity slides = next(about, SlidesActivity.class);
        String[] titles = {"Welcome", "Detailed forecasts", "Maps", "Snow alerts"};
        // Walking from the last page down to 0 makes every setCurrentItem change the page, and the
        // loop ends on the first page before skip is tapped.
        for (int page = 3; page >= 0; page--) {
            ((ViewPager) slides.findViewById(R.id.container)).setCurrentItem(page);
            idle();
            // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>"
            // naming, which finds the fragment built for this page.
            View shown = slides.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page).requireView();
            assertEquals(titles[page], ((TextView) shown.findViewById(R.id.txt_part1)).getText().toString());
            // Expects the page-number drawables to have consecutive resource ids, so page 2 gives
            // walkthrough_page_1 + 2.
            assertEquals(R.drawable.walkthrough_page_1 + page, shadowOf(((ImageView) slides.findViewById(R.id.img_page_number)).getDrawable()).getCreatedFromResId());
            // Only the last page offers "Continue"; every other page shows "Skip".
            assertEquals(page == 3 ? "Continue" : "Skip", text(slides, R.id.txt_skip));
        }
        slides.findViewById(R.id.txt_skip).performClick();
        assertTrue(slides.isFinishing());
    }

    /**
     * simulateLocation delivers the fix to the listeners registered on the shadow manager. The
     * idle call lets their posted work finish before the caller asserts.
     */
    static void fix(ShadowLocationManager lm, String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        lm.simulateLocation(l);
        idle();
    }

    @Test
    public void followMeKeepsEachFixForTheMaps() throws Exception {
        login();
        Activity main = startApp();
        // The service is started with the intent the main screen started, because follow is on for
        // a signed-in user.
        Robolectric.buildService(LocationService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        ShadowLocationManager lm = shadowOf(main.getSystemService(LocationManager.class));
        fix(lm, "gps", 45.92, 6.87);
        assertEquals(45.92, AppPreferences.getInstance().getLastLocation().getLatitude(), 1e-9);
        // The second fix replaces the first whatever its provider, so the stored location is the
        // network one.
        fix(lm, "network", 39.64, -106.37);
        assertEquals("network", AppPreferences.getInstance().getLastLocation().getProvider());
        // Each fix goes to this app alone.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("com.cemas.snowforecast.intent.action.LOCATION_CHANGED " + main.getPackageName(), sent.getAction() + " " + sent.getPackage());

        // The forecasts map opens on the region around it: the Rockies.
        WeatherMapActivity map = menu(main, R.id.action_forecasts_map, WeatherMapActivity.class);
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        waitFor(() -> ready[0] != null);
        // The map's camera longitude is compared with the region around the last fix, not with the
        // fix itself (-106.37).
        assertEquals(-105.5, ready[0].getCameraPosition().target.longitude, 1e-6);
    }
}
