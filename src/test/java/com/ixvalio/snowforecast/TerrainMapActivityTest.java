/*
 * Tests the terrain map: tile overlays with offline files, camera limits with no network, panels,
 * clustered offer markers, the SOS share, GPX and KML imports returned from a chooser, the saved
 * imports list and the paid offline download. open() registers a fresh user, waits for the test
 * server's resorts and offers, then opens the map from the main menu or a forecast and waits for
 * its GoogleMap. The helpers read the map's shapes list and, through reflection, private fields of
 * the map and its overlays. settle() advances the main looper's clock so delayed work runs after
 * each step.
 */
package com.ixvalio.snowforecast;

import static android.content.DialogInterface.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.location.*;
import android.net.*;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.revenuecat.purchases.Purchases;
import com.what3words.androidwrapper.What3WordsV3;
import com.what3words.javawrapper.request.Coordinates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import model.DownloadItem;
import types.TileSource;

@RunWith(RobolectricTestRunner.class)
public class TerrainMapActivityTest extends ServerTestBase {

	/**
	 * Kept so the offline-map test can pause and resume the map after a purchase.
	 */
	private ActivityController<TerrainMapActivity> controller;
	private TerrainMapActivity terrain;
	private GoogleMap map;

	/** Loads a new user's resorts and offers as the splash does; opens the map from main or a forecast. */
	private void open(boolean fromForecast) throws Exception {
		AppPreferences app = AppPreferences.getInstance();
		// The resort loader's listener is set to a no-op before load, so its completion callback
		// does nothing during these tests.
		app.getResortLoader().listener = c -> { };
		String[] body = {null};
		app.getApiClient().request("POST", "/api/register", new JSONObject().put("name", "Ann")
				.put("email", "a" + System.nanoTime() + "@x.org").put("password", "secret1"), (c, b) -> body[0] = b);
		waitFor(() -> body[0] != null);
		SettingsOptions.saveUser(new JSONObject(body[0]).getJSONObject("user"));
		app.getResortLoader().load(false);
		app.getOfferStore().load();
		// Both lists load asynchronously. The waits are for the counts the test server serves, so
		// a change there means changing these numbers.
		waitFor(() -> app.getSpotStore().getSpots().size() == 6 && app.getOfferStore().getOffers().size() == 3);
		Activity from;
		if (fromForecast) {
			from = Robolectric.buildActivity(ForecastActivity.class, new Intent().putExtra("spot_id", 1L)).setup().get();
			// Tapping the forecast's terrain layout starts the map for spot 1.
			from.findViewById(R.id.terrainMapLayout).performClick();
		} else {
			from = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(from).clickMenuItem(R.id.action_terrain_map);
		}
		controller = Robolectric.buildActivity(TerrainMapActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		terrain = controller.get();
		((SupportMapFragment) terrain.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map = g);
		waitFor(() -> map != null);
		settle();
	}

	/**
	 * Must run before open(), so the map finds a granted permission and a last gps fix at 45.9,
	 * 6.8. Recenter and SOS both go back to this point.
	 */
	private static void locate() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location("gps");
		l.setLatitude(45.9);
		l.setLongitude(6.8);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", l);
	}

	private static void settle() {
		// Unlike idle(), this moves the looper's clock forward one second, so tasks posted with a
		// delay of up to that also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private View view(int id) {
		return terrain.findViewById(id);
	}

	private void tap(int id) {
		view(id).performClick();
		settle();
	}

	private int shown(int id) {
		return view(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private Marker marker(String title) {
		// Returns null when no marker has the title, so tests can assert that a marker is absent.
		return (Marker) map.shapes.stream().filter(s -> s instanceof Marker && title.equals(((Marker) s).getTitle()))
				.findFirst().orElse(null);
	}

	private long count(Class<?> type) {
		return map.shapes.stream().filter(type::isInstance).count();
	}

	private LatLng target() {
		return map.getCameraPosition().target;
	}

	private void move(double lat, double lng, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		settle();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String tile(Object overlay) throws Exception {
		// Reads overlay.options.tileProvider and asks for tile x=1, y=2, zoom=3, which the
		// expected URLs write as /3/1/2.png.
		return ((UrlTileProvider) field(field(overlay, "options"), "tileProvider")).getTileUrl(1, 2, 3).toString();
	}

	@Test
	public void opensWithTilesZoomsPanelsAndRecenter() throws Exception {
		open(false);
		assertEquals("TERRAIN MAP", terrain.getTitle());
		assertEquals(GONE, shown(R.id.ll_download));
		// Loading asks twice for the location; the system answers the first request, code 1.
		String[] fine = {android.Manifest.permission.ACCESS_FINE_LOCATION};
		assertFalse((Boolean) field(map, "myLocationEnabled"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
		// Grant result 0 is PackageManager.PERMISSION_GRANTED.
		terrain.onRequestPermissionsResult(1, fine, new int[]{0});
		assertTrue((Boolean) field(map, "myLocationEnabled"));

		locate();
		// The second open, from spot 1's forecast with a last location set, titles and centres the
		// map on the spot instead.
		open(true);
		assertEquals("CHAMONIX", terrain.getTitle());
		assertEquals(new LatLng(45.9237, 6.8694), target());
		assertEquals("Chamonix\nDownload offline map.", text(R.id.txt_offlinemap_desc));
		for (TileSource source : TileSource.values()) {
			// Overlay i belongs to the TileSource with ordinal i, so the tile overlays are the
			// first shapes added, in enum order.
			Object overlay = map.shapes.get(source.ordinal());
			assertEquals("http://localhost:" + server.port() + "/tiles/" + source + "/3/1/2.png", tile(overlay));
			// Creating the DownloadItem file for the same source, x, y and zoom makes the provider
			// return a file: URL instead of the server's.
			File file = new DownloadItem(source, 1, 2, 3).getFile();
			file.getParentFile().mkdirs();
			file.createNewFile();
			assertEquals("file:///" + file, tile(overlay));
		}

		// With no active network, the offline zoom range applies: the moves at zoom 10 end at 15,
		// and the move at zoom 20 ends at 17.
		shadowOf((ConnectivityManager) terrain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		move(46, 7, 10);
		move(45, 7, 10);
		assertEquals(15f, map.getCameraPosition().zoom, 0);
		move(46, 7, 20);
		assertEquals(17f, map.getCameraPosition().zoom, 0);

		tap(R.id.btn_options);
		assertEquals(VISIBLE, shown(R.id.ll_options));
		// A tap anywhere on the map closes the options panel.
		map.onMapClickListener.onMapClick(target());
		settle();
		assertEquals(GONE, shown(R.id.ll_options));
		// The legend button hides itself to show the legend image, and tapping the image hides it
		// again.
		tap(R.id.btn_legend);
		assertEquals(GONE, shown(R.id.btn_legend));
		tap(R.id.img_legend);
		assertEquals(GONE, shown(R.id.img_legend));

		tap(R.id.btn_recenter);
		// Recenter returns to the last known location set by locate(), not to the spot.
		assertEquals(new LatLng(45.9, 6.8), target());
	}

	@Test
	public void offersClusterAndOpenTheirPanelAndLink() throws Exception {
		open(false);
		// At zoom 3 the two nearby offers merge into one marker titled "2", and there is no single
		// "Ski hire" marker.
		move(45, 0, 3);
		assertNotNull(marker("2"));
		assertNull(marker("Ski hire"));

		// At zoom 15 the offers split, so the single marker can be tapped.
		move(45.923, 6.87, 15);
		map.onMarkerClickListener.onMarkerClick(marker("Ski hire"));
		assertEquals(VISIBLE, shown(R.id.ll_offer));
		assertEquals("Ski hire Chamonix centre 15% off skis and boards.", text(R.id.txt_offer_title) + " "
				+ text(R.id.txt_offer_subtitle) + " " + text(R.id.txt_offer_desc));
		assertEquals(R.drawable.offers_rose_1, shadowOf(((ImageView) view(R.id.img_offer)).getDrawable()).getCreatedFromResId());
		tap(R.id.ll_offer);
		assertEquals("https://example.com/offers/1", shadowOf(terrain).getNextStartedActivity().getDataString());
	}

	@Test
	public void sosSharesSnapshotLinkAndWords() throws Exception {
		locate();
		open(false);
		// The expected words come from the same what3words wrapper for the same point, so the test
		// does not fix their value.
		String words = new What3WordsV3("k", terrain).convertTo3wa(new Coordinates(45.9, 6.8)).execute().getWords();
		waitFor(() -> text(R.id.txt_sos_desc).equals("Lat 45.90000, Lng 6.80000\n///" + words));
		// Two rounds check that each SOS tap moves the camera back to the fix and shares exactly
		// once.
		for (int i = 0; i < 2; i++) {
			tap(R.id.btn_sos);
			waitFor(() -> shadowOf(terrain).peekNextStartedActivity() != null);
			assertEquals(new LatLng(45.9, 6.8), target());
			// The started intent is a chooser; the share itself is its EXTRA_INTENT.
			Intent share = shadowOf(terrain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// The place link carries four decimals, and the words follow a blank line.
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/maps/place/45.9000,6.8000\n\n///" + words));
			assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("images/shared_image.png"));
		}
		// Each tap shared once, and the offers still cluster.
		move(45, 0, 3);
		// Both shares were consumed above, so nothing else was started, and the snapshot left
		// offer clustering working.
		assertNull(shadowOf(terrain).getNextStartedActivity());
		assertNotNull(marker("2"));
		assertNull(marker("Ski hire"));
	}

	private AlertDialog pick(String file) {
		// Turns a resource under /terrain into the file: URI the chooser would hand back.
		return pick(Uri.parse(getClass().getResource("/terrain/" + file).toString()));
	}

	/** Picks a track as the chooser hands it back: a file: URI, or a content:// one of a documents provider. */
	private AlertDialog pick(Uri uri) {
		tap(R.id.btn_gpxtracks);
		Dialog before = ShadowDialog.getLatestDialog();
		// The track button starts the chooser for result. Answering that very intent with
		// RESULT_OK delivers uri to the activity's result handler.
		shadowOf(terrain).receiveResult(shadowOf(terrain).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		// Waits for a dialog different from the one that was latest before, since the file is
		// parsed off the tap.
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		// Runs what the button posted, such as the next dialog or the list update.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	private static EditText input(Dialog d) {
		// The first child of the dialog's custom view is the name field.
		return (EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
	}

	private Set<String> saved() {
		// Activity.getPreferences(0) uses a private file named after the activity. The
		// "TerrainMapActivity" file seeded in the saved-imports test is that same file.
		return terrain.getPreferences(0).getStringSet("xml_imports", Collections.emptySet());
	}

	private int rows() {
		return ((ViewGroup) view(R.id.tracksLayout)).getChildCount();
	}

	@Test
	public void gpxImportDrawsFitsAndSaves() throws Exception {
		open(false);
		// The GPX draws a waypoint marker and two polylines, and the camera fits them around
		// 45.925, 6.875.
		AlertDialog save = pick("track.gpx");
		assertNotNull(marker("Hut"));
		assertEquals(2, count(Polyline.class));
		assertEquals(45.925, target().latitude, 0.01);
		assertEquals(6.875, target().longitude, 0.01);
		assertEquals("Col run", input(save).getText().toString());
		// An empty name disables saving.
		input(save).setText("");
		assertFalse(save.getButton(BUTTON_POSITIVE).isEnabled());
		input(save).setText("Col run");
		click(save, BUTTON_POSITIVE);
		assertEquals("Col run", text(R.id.txt_name));

		// Importing the same file again and saving it under the same name is refused with a
		// message. Its OK button returns to a dialog that is then cancelled, so only one import is
		// stored.
		click(pick("track.gpx"), BUTTON_POSITIVE);
		Dialog exists = ShadowDialog.getLatestDialog();
		assertEquals("Please use a different name for this import.", message(exists));
		click(exists, BUTTON_POSITIVE);
		click(ShadowDialog.getLatestDialog(), BUTTON_NEGATIVE);
		assertEquals(1, saved().size());

		// A file that fails to parse shows unable_to_import instead of the save dialog.
		assertEquals(terrain.getString(R.string.unable_to_import), message(pick("broken.gpx")));
	}

	/** A documents provider: serves the test's track files by name. */
	public static class Documents extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment of the content URI names a test resource under /terrain, which
			// is opened read-only. The provider's other operations are stubs.
			String file = Uri.parse(Documents.class.getResource("/terrain/" + uri.getLastPathSegment()).toString()).getPath();
			return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void kmlImportDrawsFitsAndSaves() throws Exception {
		Robolectric.setupContentProvider(Documents.class, "documents.test");
		open(false);
		Dialog save = pick(Uri.parse("content://documents.test/document/area.kml"));
		// The KML draws one polyline, one marker and one ground overlay, and the camera fits them
		// around 45.89, 6.93.
		assertEquals(1, count(Polyline.class));
		assertNotNull(marker("Top"));
		assertEquals(1, count(GroundOverlay.class));
		assertEquals(45.89, target().latitude, 0.01);
		assertEquals(6.93, target().longitude, 0.01);
		assertEquals("Glacier", input(save).getText().toString());
		click(save, BUTTON_POSITIVE);
		assertEquals(1, rows());
		// A saved import is stored as its name, the separator "~~||~~" and then the raw document
		// text.
		assertTrue(saved().iterator().next().startsWith("Glacier~~||~~<kml"));
	}

	@Test
	public void savedImportsListToggleAndDelete() throws Exception {
		String gpx = new String(getClass().getResourceAsStream("/terrain/track.gpx").readAllBytes());
		// The import is seeded in the stored format before the map opens, so the list loads it at
		// startup.
		RuntimeEnvironment.getApplication().getSharedPreferences("TerrainMapActivity", 0).edit()
				.putStringSet("xml_imports", Collections.singleton("Col run~~||~~" + gpx)).commit();
		open(false);
		assertEquals("Col run", text(R.id.txt_name));
		// Tapping a row's content toggles its drawing: the first tap shows it, the second hides
		// it, and the third shows it again before the delete.
		tap(R.id.content);
		assertNotNull(marker("Hut"));
		tap(R.id.content);
		assertNull(marker("Hut"));
		tap(R.id.content);

		tap(R.id.btn_delete);
		// Confirming the delete removes the row, the stored entry and the drawn lines.
		click(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
		assertEquals(0, rows());
		assertTrue(saved().isEmpty());
		assertEquals(0, count(Polyline.class));
	}

	@Test
	public void offlineMapNeedsSubscription() throws Exception {
		// Opened from a forecast, so the offline map has a resort to download. Unpaid, the tap
		// shows the subscribe dialog and no progress.
		open(true);
		tap(R.id.btn_offlinemap);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_subscribe).performClick();
		assertEquals(GONE, shown(R.id.pgb_download));

		Purchases.setTestStoreAccountPaid(true);
		Activity buy = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(terrain).getNextStartedActivity()).setup().get();
		settle();
		RecyclerView list = buy.findViewById(R.id.purchaseOfferingsList);
		// Lays the offerings list out so that its rows exist and the first can be clicked.
		list.layout(0, 0, 320, 400);
		list.getChildAt(0).performClick();
		// The resume is what makes the map re-check the now-paid subscription. After it, the
		// download starts, showing Cancel and progress.
		controller.pause().resume();
		settle();
		tap(R.id.btn_offlinemap);
		assertEquals(terrain.getString(R.string.cancel), text(R.id.btn_offlinemap));
		assertEquals(VISIBLE, shown(R.id.pgb_download));
	}
}
