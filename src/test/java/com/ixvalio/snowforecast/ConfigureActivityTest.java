/*
 * Drives the resort configure screen end to end against the local API server. Each test registers
 * a new user, loads that user's resorts and opens the configure screen from a row's button on the
 * main screen. The first test turns switches on, then checks that the resort is pinned locally and
 * that a later load reads the switches back from the server. The second runs the offline download
 * through the subscription prompt, a purchase, an unreachable host, a cancel and a full fetch, and
 * then checks that the terrain map reads the downloaded files. The main screen's controller and
 * activity are kept in fields because both tests return to it.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.revenuecat.purchases.Purchases;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.file.Files;
import java.util.stream.Stream;

import model.DownloadItem;
import model.DownloadQueue;
import model.ForecastSettings;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest extends ServerTestBase {

    /**
     * Kept so a test can pause and resume the main screen after the configure screen closes, and
     * open its menu items.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    /** Registers on the server, loads the resorts, opens the main screen and taps a row's configure. */
    private ActivityController<ConfigureActivity> openConfigure(String email, int row) throws Exception {
        // The user the server issues is saved first, so the resort load and the screens built
        // after it start with that user already saved.
        SettingsOptions.saveUser(new JSONObject(AppPreferences.getInstance().getApiClient().execute("POST", "/api/register",
                new JSONObject().put("name", "Ann").put("email", email).put("password", "secret1")).body).getJSONObject("user"));
        loadResorts();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        ListView list = main.findViewById(R.id.list_resorts);
        // The adapter builds the row's view directly, so its configure button can be clicked
        // without scrolling the list; the shadow records the started intent instead of launching
        // it.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_configure_resort).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into a new controller, so the configure screen receives
        // the extras the main screen put in it.
        return Robolectric.buildActivity(ConfigureActivity.class, intent).setup();
    }

    private void loadResorts() {
        // A one-element array lets the lambda store the status code; waitFor polls it until 200
        // arrives, and otherwise times out after ten seconds.
        int[] code = {0};
        model.ResortLoader loader = AppPreferences.getInstance().getResortLoader();
        loader.listener = c -> code[0] = c;
        loader.load(true);
        waitFor(() -> code[0] == 200);
    }

    private String text(ConfigureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void configurePinsAndSendsChangedSwitches() throws Exception {
        // Row 1 is the new user's second resort, as the country and spot labels below confirm.
        ConfigureActivity configure = openConfigure("ann@example.org", 1).get();
        assertEquals("France - Savoie", text(configure, R.id.txt_country));
        assertEquals("Val d'Isere", text(configure, R.id.txt_spot));
        for (int id : new int[] {R.id.sw_pintop, R.id.sw_alerts, R.id.sw_3days, R.id.sw_3to6days, R.id.sw_6to9days, R.id.sw_snowing}) {
            assertFalse(((Switch) configure.findViewById(id)).isChecked());
        }
        // Three of the six switches, all off at first, are turned on; the back press then closes
        // the screen, which the test expects to set result code 4 and to store spot id 2 as the
        // pinned spot.
        configure.findViewById(R.id.sw_pintop).performClick();
        configure.findViewById(R.id.sw_alerts).performClick();
        configure.findViewById(R.id.sw_snowing).performClick();
        configure.onBackPressed();
        assertEquals(4, shadowOf(configure).getResultCode());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(configure).getLong(AppPreferences.SPOT_ID_KEY, -1));

        // Pausing and resuming the main screen refreshes its list, and the pinned spot 2, shown at
        // row 1 before, is then expected at position 0.
        mainScreen.pause().resume();
        assertEquals(2, ((ForecastSettings) ((ListView) main.findViewById(R.id.list_resorts)).getItemAtPosition(0)).getSpot().getId());

        // A fresh load reads the switches back from the server.
        waitFor(() -> {
            // The load runs inside the condition, so it repeats on every poll until a load sees
            // the alerts switch on, rather than relying on a single load.
            loadResorts();
            return AppPreferences.getInstance().getForecastSettings(2).isAlerts();
        });
        ForecastSettings saved = AppPreferences.getInstance().getForecastSettings(2);
        assertTrue(saved.isSnowing());
        // The three day-range switches were never touched, so they must still read false after the
        // round trip.
        assertFalse(saved.isDays3() || saved.isDays3to6() || saved.isDays6to9());
    }

    @Test
    public void offlineDownloadNeedsSubscriptionThenFetchesEveryTile() throws Exception {
        // Row 0 is the first resort; the controller is kept so the screen can be paused and
        // resumed after the purchase screen finishes.
        ActivityController<ConfigureActivity> controller = openConfigure("bob@example.org", 0);
        ConfigureActivity configure = controller.get();
        View download = configure.findViewById(R.id.btn_download);
        ProgressBar bar = configure.findViewById(R.id.pgb_download);
        download.performClick();
        // Without a subscription the download click shows a prompt, and cancel must close it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Paid: subscribe, buy the first package, come back.
        Purchases.setTestStoreAccountPaid(true);
        download.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_subscribe).performClick();
        Intent intent = shadowOf(configure).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        SubscriptionActivity shop = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        androidx.recyclerview.widget.RecyclerView offers = shop.findViewById(R.id.purchaseOfferingsList);
        // The offerings arrive asynchronously, so the list is polled until its first row exists.
        waitFor(() -> offers.getChildCount() > 0);
        offers.getChildAt(0).performClick();
        waitFor(shop::isFinishing);
        // Pausing and resuming lets the configure screen see the purchase; waitFor with a
        // condition that is already true only drains the main looper once.
        controller.pause().resume();
        waitFor(() -> true);

        // Offline: the first tile fails, nothing advances until cancel.
        String host = AppPreferences.getInstance().getHost();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(configure);
        // Port 1 on localhost stands for an unreachable server, so the tile requests cannot get an
        // answer.
        prefs.edit().putString("apiHost", "localhost:1").commit();
        download.performClick();
        // The maximum is set as soon as the download starts; 54 is also the number of plan items
        // the test later finds with local files.
        assertEquals(54, bar.getMax());
        assertEquals("Cancel", text(configure, R.id.btn_download));
        // Half a second of real time lets the failing request finish before the looper is drained,
        // and the progress must still be 0.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(0, bar.getProgress());
        // A second click on the same button cancels the download and restores its label.
        download.performClick();
        assertEquals("Download", text(configure, R.id.btn_download));

        // Online: cancel after a few tiles stops; a new start fetches all.
        prefs.edit().putString("apiHost", host).commit();
        // A queue built here lists the tile and overlay items whose local URIs countLocal
        // inspects.
        DownloadQueue plan = new DownloadQueue(0, 1);
        download.performClick();
        // The test cancels once at least three tiles are done, then counts the items fetched so
        // far.
        waitFor(() -> bar.getProgress() >= 3);
        download.performClick();
        long fetched = countLocal(plan);
        Thread.sleep(500);
        waitFor(() -> true);
        // The count taken at cancel must not grow during half a second more, and it must lie at or
        // above 3 and below all 54, so the stop was real and partial.
        assertEquals(fetched, countLocal(plan));
        assertTrue(fetched >= 3 && fetched < 54);
        assertEquals(0, bar.getProgress());

        // A new start fetches everything: the done image shows, the button hides, all 54 items
        // have local files and spot 1's settings record the download.
        download.performClick();
        View done = configure.findViewById(R.id.img_downloaded);
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(54, countLocal(plan));
        assertTrue(AppPreferences.getInstance().getForecastSettings(1).isDownloaded());

        // The terrain map's tile providers serve the files, other tiles from the server.
        shadowOf(main).clickMenuItem(R.id.action_terrain_map);
        TerrainMapActivity terrain = Robolectric.buildActivity(TerrainMapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GoogleMap[] map = {null};
        ((SupportMapFragment) terrain.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        // Tile keys have the form z/x/y, so the first key gives the coordinates of a tile that was
        // downloaded.
        String[] key = plan.getTileKeys().get(0).split("/");
        int z = Integer.parseInt(key[0]), x = Integer.parseInt(key[1]), y = Integer.parseInt(key[2]);
        int overlays = 0;
        // Each tile overlay's provider is read by reflection from the overlay's options field,
        // then its getTileUrl is called directly.
        for (Object shape : map[0].shapes) {
            if (shape instanceof TileOverlay) {
                UrlTileProvider provider = (UrlTileProvider) field(field(shape, "options"), "tileProvider");
                // overlays++ numbers the overlays in the order shapes lists them: the first must
                // serve the plan's tile items and the second its overlay items, both under the
                // same key.
                DownloadItem item = (overlays++ == 0 ? plan.getTileItems() : plan.getOverlayItems()).get(plan.getTileKeys().get(0));
                URL url = provider.getTileUrl(x, y, z);
                assertEquals("file", url.getProtocol());
                // The file URL must open to exactly the downloaded bytes, while the same x and y
                // one zoom level lower is expected over http from the server.
                assertArrayEquals(Files.readAllBytes(item.getFile().toPath()), url.openStream().readAllBytes());
                assertEquals("http", provider.getTileUrl(x, y, z - 1).getProtocol());
            }
        }
        // Exactly two tile overlays must be found, so both branches above were checked.
        assertEquals(2, overlays);
    }

    /**
     * Reads a field declared on the object's own class, even a private one; a field declared only
     * on a superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Counts the tile and overlay items whose local URI is set; once the whole download has
     * finished the test expects 54.
     */
    private static long countLocal(DownloadQueue plan) {
        return Stream.concat(plan.getTileItems().values().stream(), plan.getOverlayItems().values().stream())
                .filter(item -> item.getLocalUri() != null).count();
    }
}
