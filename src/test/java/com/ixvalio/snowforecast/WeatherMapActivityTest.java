/*
 * Tests the forecasts map, using a Robolectric GoogleMap whose shapes list and listeners the tests
 * reach directly. signIn registers a fresh user near Innsbruck and waits for resorts and regions.
 * open builds a screen, keeps its controller in screen and waits for the map, so map must be
 * nulled before a second open or the wait would pass on the old one. The tests cover choosing a
 * region from the last location or a forecast, layer frames as ground overlays, seeking and
 * playback, the region menu, spot info windows and adding resorts, and the JunkMapsActivity
 * sample.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import models.Region;
import types.Layer;

@RunWith(RobolectricTestRunner.class)
public class WeatherMapActivityTest extends ServerTestBase {

    private GoogleMap map;
    private WeatherMapActivity a;

    /** Signs a new user in, near Innsbruck, and loads resorts, regions and groups as the splash does. */
    private void signIn() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        JSONObject body = new JSONObject().put("name", "Ann").put("email", System.nanoTime() + "@x.org").put("password", "secret1");
        // Registration is synchronous here, and the nanoTime email keeps every call a new account.
        SettingsOptions.saveUser(new JSONObject(prefs.getApiClient().execute("POST", "/api/register", body).body).getJSONObject("user"));
        prefs.getResortLoader().listener = code -> { };
        prefs.getResortLoader().load(false);
        prefs.refreshData();
        // Waits until spots exist and the "alps" region is known, because the region lookups in
        // the tests depend on both.
        await(() -> !prefs.getSpotStore().getSpots().isEmpty() && prefs.getRegionManager().getRegion("alps") != null);
        prefs.getResortCache().refresh();
        Location here = new Location("gps");
        here.setLatitude(47.2);
        here.setLongitude(11.5);
        // The location is set after loading; when a screen opens, it chooses the region from this
        // point.
        prefs.setLastLocation(here);
    }

    /** Waits up to a minute: region loads queue behind those of the tests before. */
    private static void await(BooleanSupplier condition) {
        // waitFor throws AssertionError on timeout. The first five timeouts are swallowed and
        // retried, and the sixth is rethrown.
        for (int i = 1; ; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 6) {
                    throw e;
                }
            }
        }
    }

    /**
     * Holds the last opened screen's controller so a test can pause, stop and destroy it.
     */
    private ActivityController<?> screen;

    private <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        T activity = controller.get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        waitFor(() -> map != null);
        return activity;
    }

    /** The forecasts map from the main screen's menu, then a tap on a layer button. */
    private void openFromMain(int layerButton) throws Exception {
        signIn();
        openFromMenu(layerButton);
    }

    private void openFromMenu(int layerButton) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_forecasts_map);
        a = open(WeatherMapActivity.class, shadowOf(main).getNextStartedActivity());
        // 0 means no layer button is tapped, leaving the screen's default layer.
        if (layerButton != 0) {
            a.findViewById(layerButton).performClick();
        }
    }

    private long count(Class<?> type) {
        return map.shapes.stream().filter(type::isInstance).count();
    }

    private Marker marker(String title) {
        // Waits for the marker first, so a title that never appears fails the wait instead of
        // returning null.
        waitFor(() -> map.shapes.stream().anyMatch(s -> s instanceof Marker && ((Marker) s).getTitle().equals(title)));
        return (Marker) map.shapes.stream().filter(s -> s instanceof Marker && ((Marker) s).getTitle().equals(title)).findFirst().get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String selectedRegion() {
        return PreferenceManager.getDefaultSharedPreferences(a).getString("selectedRegionIds", null);
    }

    @Test
    public void opensOnNearestRegionFromMenuAndOnSpotFromForecast() throws Exception {
        // From the menu, with the location near Innsbruck, the region is Tyrol, accum is the
        // default layer, and it is saved as the selected region.
        openFromMain(0);
        assertEquals("FORECASTS MAP", a.getTitle());
        assertTrue(a.findViewById(R.id.map).getWidth() > 0);
        assertTrue(a.findViewById(R.id.btn_accum).isSelected());
        assertEquals("Region: TYROL", text(R.id.txt_region));
        assertEquals("tyrol", selectedRegion());
        await(() -> count(GroundOverlay.class) == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_controller_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_loader).getVisibility());

        Intent forecast = new Intent().putExtra("spot_id", 1L);
        ForecastActivity f = Robolectric.buildActivity(ForecastActivity.class, forecast).setup().get();
        f.findViewById(R.id.weatherMapLayout).performClick();
        // Cleared so open() waits for the new screen's map instead of reusing the first one.
        map = null;
        a = open(WeatherMapActivity.class, shadowOf(f).getNextStartedActivity());
        assertEquals("CHAMONIX", a.getTitle());
        // Opened from spot 1's forecast, the map uses that spot's region and title rather than the
        // location's.
        assertEquals("Region: WESTERN ALPS", text(R.id.txt_region));
        assertNotNull(marker("Chamonix"));
    }

    @Test
    public void leavingBeforeTheMapLoadsOrWhileTheFirstFrameLoadsEndsQuietly() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_forecasts_map);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<WeatherMapActivity> early = Robolectric.buildActivity(WeatherMapActivity.class, intent).setup();
        // The first screen is closed before its map has loaded, and the second while its loader
        // reports the first region load. Neither is allowed to throw.
        early.get().onBackPressed();
        early.pause().stop().destroy();
        ActivityController<WeatherMapActivity> screen = Robolectric.buildActivity(WeatherMapActivity.class, intent).setup();
        a = screen.get();
        waitFor(() -> text(R.id.txt_loader).startsWith("Loading region Tyrol"));
        a.onBackPressed();
        screen.pause().stop().destroy();
        Region tyrol = AppPreferences.getInstance().getRegionManager().getRegion("tyrol");
        // The region's first accum frame still fills after both screens are gone.
        await(() -> tyrol.getFrames().get(Layer.accum.getKey())[0] != null);
    }

    @Test
    public void layersShowFramesWithLabelAndLegendAndTappingAgainShowsOutlines() throws Exception {
        openFromMain(R.id.btn_snow);
        ImageButton snow = a.findViewById(R.id.btn_snow);
        assertTrue(snow.isSelected());
        int primary = a.getColor(R.color.colorPrimary);
        // The selected layer is tinted with colorPrimary using SRC_ATOP, and the other layers are
        // deselected.
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP), snow.getColorFilter());
        assertFalse(a.findViewById(R.id.btn_accum).isSelected());
        await(() -> count(GroundOverlay.class) == 1);
        // The legend names the frame as a three-letter day and an hour, such as "Mon 00h".
        assertTrue(text(R.id.txt_legend).matches("[A-Z][a-z]{2} 00h"));
        assertEquals(View.GONE, a.findViewById(R.id.ll_loader).getVisibility());
        assertEquals(R.drawable.legend_snow_imperial,
                shadowOf(((ImageView) a.findViewById(R.id.img_legend)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_key).getVisibility());
        assertEquals(0, count(Polygon.class));

        // A new layer shows the loader until its frames arrive, after which a single overlay
        // replaces the old one.
        a.findViewById(R.id.btn_wind).performClick();
        assertEquals("Loading region Tyrol\nWind data", text(R.id.txt_loader));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_loader).getVisibility());
        await(() -> a.findViewById(R.id.ll_loader).getVisibility() == View.GONE && count(GroundOverlay.class) == 1);

        a.findViewById(R.id.btn_cloud).performClick();
        // Cloud hides the key button.
        assertEquals(View.GONE, a.findViewById(R.id.btn_key).getVisibility());
        // Tapping the selected layer again clears its overlay and deselects it, leaving only the
        // three region outlines.
        a.findViewById(R.id.btn_cloud).performClick();
        assertEquals(0, count(GroundOverlay.class));
        assertFalse(a.findViewById(R.id.btn_cloud).isSelected());
        assertEquals(3, count(Polygon.class));
    }

    @Test
    public void seekbarPlayAndPauseStepFramesAndUnpaidFramesAskToSubscribe() throws Exception {
        openFromMain(R.id.btn_snow);
        SeekBar seekBar = a.findViewById(R.id.seekbar_date);
        // The seek bar has 24 frames, from 0 to 23.
        assertEquals(23, seekBar.getMax());
        seekBar.setProgress(23);
        // The last position shows the subscribe panel, while the legend and overlay stay on a "
        // 21h" frame.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_subscribe).getVisibility());
        await(() -> text(R.id.txt_legend).endsWith(" 21h"));
        assertEquals(1, count(GroundOverlay.class));
        a.findViewById(R.id.btn_subscribe).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.ll_subscribe).getVisibility());

        seekBar.setProgress(5);
        // Position 5 shows a frame labelled " 15h".
        assertTrue(text(R.id.txt_legend).endsWith(" 15h"));
        View play = a.findViewById(R.id.btn_play);
        // Play starts at x1.0 and advances the bar. Later taps raise the speed to x5.0 and then
        // wrap back to x1.0, and pause clears the speed text.
        play.performClick();
        assertEquals("x1.0", text(R.id.txt_speed));
        await(() -> seekBar.getProgress() > 6);
        for (int i = 2; i <= 5; i++) {
            play.performClick();
            assertEquals("x" + i + ".0", text(R.id.txt_speed));
        }
        play.performClick();
        assertEquals("x1.0", text(R.id.txt_speed));
        a.findViewById(R.id.btn_pause).performClick();
        assertEquals("", text(R.id.txt_speed));

        // Playback ends when the screen is closed.
        play.performClick();
        screen.pause().stop().destroy();
        // With the condition already true, this waitFor call only lets queued work run before the
        // position is recorded.
        waitFor(() -> true);
        int last = seekBar.getProgress();
        long later = System.currentTimeMillis() + 1500;
        // Waits 1.5 seconds of wall time; an unchanged position shows playback stopped with the
        // screen.
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(last, seekBar.getProgress());
    }

    @Test
    public void mapTapWithoutLayerOffersOtherRegionsAndKeepsTheChosenOne() throws Exception {
        // With no location known, no region is chosen: a tap offers each region there.
        signIn();
        AppPreferences.getInstance().setLastLocation(null);
        openFromMenu(0);
        map.onMapClickListener.onMapClick(new LatLng(47.0, 10.5));
        assertEquals("Current: ", text(R.id.txtregion_menu_header));
        // With no region chosen, the menu header has no name, and the tap point yields three rows.
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.ll_region_menu)).getChildCount());
        map = null;

        openFromMain(R.id.btn_accum);
        LinearLayout menu = a.findViewById(R.id.ll_region_menu);
        // With Tyrol chosen, this tap does not open the menu.
        map.onMapClickListener.onMapClick(new LatLng(47.7, 12.5));
        assertEquals(View.GONE, menu.getVisibility());

        map.onMapClickListener.onMapClick(new LatLng(47.0, 10.5));
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("Current: TYROL", text(R.id.txtregion_menu_header));
        // The chosen region is named in the header, and the menu lists two rows.
        assertEquals(2, menu.getChildCount());
        menu.getChildAt(1).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        // Picking row 1 saves "alps" and moves the camera west and south of Tyrol.
        assertEquals("alps", selectedRegion());
        LatLng target = map.getCameraPosition().target;
        assertTrue(target.latitude > 44 && target.latitude < 47.5 && target.longitude < 10);
    }

    @Test
    public void spotInfoWindowsShowConditionsOrAddPromptAndClickAddsOrOpensForecast() throws Exception {
        // Metric is saved before the screen opens, so the depths read in cm and the freezing level
        // in m.
        PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext()).edit()
                .putString(AppPreferences.KEY_UNITS, "metric").commit();
        openFromMain(0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.9, 6.9), 10));
        Marker chamonix = marker("Chamonix Mont-Blanc");
        // At zoom 10, a cluster marker titled "2" exists alongside the single marker.
        assertNotNull(marker("2"));
        map.onMarkerClickListener.onMarkerClick(chamonix);
        View window = map.infoWindowAdapter.getInfoWindow(chamonix);
        // A resort in the user's list shows its conditions, and a click opens its forecast with
        // spot_id 1.
        assertEquals(View.VISIBLE, window.findViewById(R.id.conditions_layout).getVisibility());
        assertEquals("185cm", ((TextView) window.findViewById(R.id.upper_depth_text)).getText().toString());
        assertEquals("40cm", ((TextView) window.findViewById(R.id.lower_depth_text)).getText().toString());
        assertEquals("12cm", ((TextView) window.findViewById(R.id.lastSnowValue)).getText().toString());
        assertEquals("25cm", ((TextView) window.findViewById(R.id.next3daysValue)).getText().toString());
        assertEquals("1800m", ((TextView) window.findViewById(R.id.freezingLevelValue)).getText().toString());
        map.onInfoWindowClickListener.onInfoWindowClick(chamonix);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForecastActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("spot_id", -1));

        Marker vail = marker("Vail");
        map.onMarkerClickListener.onMarkerClick(vail);
        window = map.infoWindowAdapter.getInfoWindow(vail);
        // A resort not in the list shows the add prompt. A click adds it, and forecast settings
        // for spot 6 then exist.
        assertEquals(View.VISIBLE, window.findViewById(R.id.add_spot_layout).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.conditions_layout).getVisibility());
        map.onInfoWindowClickListener.onInfoWindowClick(vail);
        assertEquals("Vail added to my resorts", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppPreferences.getInstance().getForecastSettings(6));
    }

    @Test
    public void resortsAddedOnTheMapShowOnTheMainScreenOnReturn() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_forecasts_map);
        // Stopping main while the map is open and restarting it afterwards is what makes its list
        // pick up the two resorts added.
        main.pause().stop();
        a = open(WeatherMapActivity.class, shadowOf(main.get()).getNextStartedActivity());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.46, 6.94), 14));
        for (String name : new String[] {"Tignes", "Vail"}) {
            Marker spot = marker(name);
            map.onMarkerClickListener.onMarkerClick(spot);
            map.onInfoWindowClickListener.onInfoWindowClick(spot);
        }
        a.onBackPressed();
        main.restart().resume();
        // After the two adds, the list has four rows.
        assertEquals(4, ((ListView) main.get().findViewById(R.id.list_resorts)).getCount());
    }

    @Test
    public void junkMapsShowsItsMarkerWithTheCameraOnIt() {
        // Needs no sign-in; the sample map adds one marker and moves the camera onto it.
        open(JunkMapsActivity.class, new Intent());
        waitFor(() -> count(Marker.class) == 1);
        assertEquals("Marker in Sydney", ((Marker) map.shapes.get(0)).getTitle());
        assertEquals(new LatLng(-34, 151), map.getCameraPosition().target);
    }
}
