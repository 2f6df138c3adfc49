/*
 * Checks how the app starts for a logged-in user, using the local API server. The splash screen
 * syncs, loads the resorts and opens the main screen once. It falls back to the log-in panel when
 * the server has forgotten the token or a social log-in gives no email, and it shows an alert when
 * it cannot sync. Helpers register through the app's API client, save the issued user, and record
 * the action of every general notification broadcast so tests can assert their order. Other
 * helpers wait for the splash to start the main screen and read the resort names from its list.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ForecastSettings;

@RunWith(RobolectricTestRunner.class)
public class LoggedInStartTest extends ServerTestBase {

    /**
     * Actions of the general notification broadcasts received after logIn registered its receiver,
     * kept in arrival order.
     */
    private final List<String> notifications = new ArrayList<>();

    private AppPreferences app() {
        return AppPreferences.getInstance();
    }

    /** Sends a request as the app's client does and answers the body. */
    private String call(String path, JSONObject body) {
        // The callback fills the body asynchronously; waitFor drives the looper until it is set,
        // and times out if the body stays null.
        String[] answer = new String[1];
        app().getApiClient().request("POST", path, body, (code, text) -> answer[0] = text);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** Registers with the server and saves the user it issued, as a registration does. */
    private JSONObject logIn(String email) throws Exception {
        JSONObject user = new JSONObject(call("/api/register", new JSONObject()
                .put("name", "Ann").put("email", email).put("password", "secret1"))).getJSONObject("user");
        SettingsOptions.saveUser(user);
        // A new receiver is registered on every call, so after two logIn calls in one test each
        // broadcast is recorded once per receiver.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION"));
        return user;
    }

    private static boolean shows(SplashActivity splash, int panel) {
        return splash.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    /** Waits for the splash to open the main screen, and opens it. */
    private static MainActivity openMain(SplashActivity splash) {
        // peek leaves the intent queued, so the next line can take it and check that it opens the
        // main screen.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static List<String> resortNames(MainActivity main) {
        ListView list = main.findViewById(R.id.list_resorts);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ForecastSettings) list.getAdapter().getItem(i)).getSpot().getName());
        }
        return names;
    }

    @Test
    public void loggedInSplashSyncsAlertsLoadsResortsAndOpensMainScreen() throws Exception {
        logIn("ann@example.com");
        // Unlike setup, this chain stops before visible, so the splash is resumed while its load
        // is still running.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start().postCreate(null).resume();
        // Resumed again while loading: it loads again, and still opens the main screen once.
        controller.pause().resume().visible();
        SplashActivity splash = controller.get();
        // While the load runs, the progress panel shows and the log-in panel is hidden.
        assertTrue(shows(splash, R.id.ll_progress));
        assertFalse(shows(splash, R.id.ll_login));

        MainActivity main = openMain(splash);
        // Each of the two resumes started a load, so two resortsLoaded notifications arrive, yet
        // the list still holds only the user's two resorts.
        waitFor(() -> notifications.size() == 2);
        assertEquals(Arrays.asList("resortsLoaded", "resortsLoaded"), notifications);
        assertEquals(Arrays.asList("Chamonix", "Val d'Isere"), resortNames(main));
        // The background refreshes: regions, spot groups, offers.
        waitFor(() -> app().getRegionManager().getRegion("alps") != null
                && app().getSpotGroups().size() == 2 && app().getOfferStore().getOffers().size() == 3);
        // The groups are checked as loaded: the first has five spots and the second starts with
        // Vail.
        assertEquals(5, app().getSpotGroups().get(0).getSpots().size());
        assertEquals("Vail", app().getSpotGroups().get(1).getSpots().get(0).getName());

        // After 700 ms more of real time no second main screen has been started, so the two loads
        // opened it only once.
        long later = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Back from the main screen leaves the app.
        controller.pause().stop().restart().resume();
        assertTrue(splash.isFinishing());

        // The main screen follows a load that ends while it shows: a resort added on the server shows.
        call("/api/user_resorts", new JSONObject().put("spot_id", 6));
        app().getResortLoader().load(false);
        waitFor(() -> resortNames(main).size() == 3);
        assertEquals("Vail", resortNames(main).get(2));
    }

    @Test
    public void tokenServerForgotShowsLogInPanelAndNoResortsShowUnableToSync() throws Exception {
        logIn("bob@example.com");
        // The API logout makes the server drop the token while the app still holds it, so the
        // splash can only learn of it from the server.
        call("/api/logout", new JSONObject());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Once the splash shows the log-in panel, the app must also count as logged out.
        waitFor(() -> shows(splash, R.id.ll_login));
        assertFalse(app().isLoggedIn());

        // Logged in, but the server cannot be reached: no resorts load.
        logIn("cy@example.com");
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so requests to that port fail.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PreferenceManager.getDefaultSharedPreferences(splash).edit().putString("apiHost", "localhost:" + closed.getLocalPort()).commit();
        SplashActivity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The alert's message must be unable_to_sync; its positive button finishes the splash, the
        // user stays logged in and no main screen is started.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(offline.getString(R.string.unable_to_sync), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(offline::isFinishing);
        assertTrue(app().isLoggedIn());
        assertEquals(null, shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void logOutFromMainScreenTellsServerAndReturnsToLogInPanel() throws Exception {
        JSONObject user = logIn("dee@example.com");
        MainActivity main = openMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The main screen starts the splash after log-out; peek keeps that intent queued so it can
        // be used to build the splash below.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(app().isLoggedIn());
        // In order: resortsLoaded from the start, then logout.
        assertEquals(Arrays.asList("resortsLoaded", "logout"), notifications);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shows(splash, R.id.ll_login));
        assertTrue(main.isFinishing());
        // The server no longer knows the token.
        SettingsOptions.saveUser(user);
        assertEquals(403, new JSONObject(call("/api/alert_subscriptions", new JSONObject())).getInt("status"));
        // The next user's start sends none of the last user's resort settings.
        logIn("fay@example.com");
        openMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The new account must have zero alert subscriptions on the server after its start.
        assertEquals(0, new JSONObject(call("/api/alert_subscriptions", new JSONObject())).getJSONArray("subscriptions").length());
    }

    @Test
    public void facebookLogInLoadsResortsAndWithoutEmailShowsLogInPanel() throws Exception {
        // With email among the granted permissions, the log-in completes, the profile's email and
        // name are saved and the user's two resorts load.
        LoginManager.setTestAccount(SFLApplication.getAppContext(), "fb-7", "Eve", "eve@example.com",
                "https://example.com/eve.png", Arrays.asList("email", "public_profile"));
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.btn_fb_login).performClick();
        // Pause and resume return the splash to the foreground after the log-in flow, before the
        // main screen is awaited.
        controller.pause().resume();
        MainActivity main = openMain(splash);
        assertEquals("eve@example.com", app().getEmail());
        assertEquals("Eve", app().getName());
        assertEquals(2, resortNames(main).size());

        // The login is cleared so the next splash starts logged out.
        app().clearLogin();
        LoginManager.setTestAccount(SFLApplication.getAppContext(), "fb-8", "Fay", "fay@example.com",
                "https://example.com/fay.png", Arrays.asList("public_profile"));
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        again.get().findViewById(R.id.btn_fb_login).performClick();
        again.pause().resume();
        assertTrue(shows(again.get(), R.id.ll_progress));
        waitFor(() -> shows(again.get(), R.id.ll_login));
        assertFalse(app().isLoggedIn());

        // With no network the profile can't be read: the log-in panel comes back.
        LoginManager.setTestAccount(SFLApplication.getAppContext(), "fb-9", "Gus", "gus@example.com",
                "https://example.com/gus.png", Arrays.asList("email", "public_profile"));
        // A null active network makes the device look offline to the splash.
        shadowOf(again.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        again.get().findViewById(R.id.btn_fb_login).performClick();
        again.pause().resume();
        waitFor(() -> shows(again.get(), R.id.ll_login));
        // A further resume must not leave the log-in panel.
        again.pause().resume();
        assertTrue(shows(again.get(), R.id.ll_login));
        assertFalse(app().isLoggedIn());
    }
}
