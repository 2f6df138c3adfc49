/*
 * Runs a terrain map screen for one spot or for general use. Two tile overlays draw the map, and
 * each one prefers a tile file already downloaded over the remote tile. Offer markers are
 * clustered and open a slide-up panel. Imported GPX or KML tracks are drawn and kept in
 * SharedPreferences as "title~~||~~text" entries, and saved rows in tracksLayout redraw them when
 * tapped. An offline download walks a DownloadQueue one item at a time through
 * tileDownloadListener, using the shared fields downloading, tilesLeft and tileIndex. onCreate
 * must request the map last, because onMapReady is where the overlays, camera, location and
 * clustering are set up.
 */
package com.ixvalio.snowforecast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlGroundOverlay;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPoint;
import com.google.maps.android.data.kml.KmlPolygon;
import com.what3words.androidwrapper.What3WordsV3;
import com.what3words.javawrapper.request.Coordinates;
import com.what3words.javawrapper.response.ConvertTo3WA;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import managers.DownloadManager;
import managers.OfferClusterManager;

import model.BooleanCallback;
import model.DownloadItem;
import model.DownloadListener;
import model.DownloadQueue;
import model.ForecastSettings;
import model.ImportedItem;
import model.OfferItem;
import model.Spot;

import types.TileSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class TerrainMapActivity extends BaseActivity implements OnMapReadyCallback {
	/**
	 * Assigned only in onMapReady, so the parsing, recentering and snapshot code all run after the
	 * map is ready.
	 */
	private GoogleMap map;
	private FusedLocationProviderClient locationClient;
	/**
	 * Built in onCreate and used from LocationAddressTask's background thread to turn the last
	 * location into a three-word address.
	 */
	private What3WordsV3 what3words;
	/**
	 * Created in setupClusterManager from onMapReady; onResume checks it for null because the
	 * activity can resume before the map is ready.
	 */
	private OfferClusterManager clusterManager;
	private ImageView legendButton;
	private ImageView optionsButton;
	private ImageView legendImage;
	private ScrollView optionsScroll;
	private LinearLayout offerLayout;
	private ImageView offerImage;
	private LinearLayout downloadLayout;
	LinearLayout tracksLayout;
	private TextView sosDescText;
	private TextView offlineMapDescText;
	private TextView gpxTracksDescText;
	private TextView offerTitleText;
	private TextView offerDescText;
	private TextView offerSubtitleText;
	/**
	 * Looked up from the "spot_id" intent extra; stays null when there are no extras or the id is
	 * negative, and then the camera falls back to the saved location.
	 */
	private Spot spot;
	/**
	 * Forecast settings of the spot. When null the offline download section is hidden and onStop
	 * skips stopDownload, whose state update reads offlineRegion.getSpot().
	 */
	private ForecastSettings offlineRegion;
	private Button offlineMapButton;
	private TileOverlay osmOverlay;
	private TileOverlay pisteOverlay;
	private FirebaseAnalytics firebaseAnalytics;
	private FloatingActionButton recenterButton;
	private ProgressBar progressBar;
	private ProgressBar downloadProgressBar;

	/**
	 * Amount the download bar advances per finished item. toggleOfflineDownload sets it to 1 when
	 * a download has items, so the bar counts items against a maximum equal to the item total.
	 */
	int downloadStep;
	/**
	 * Rebuilt by each startDownload; its tile keys and then its overlay keys form the one sequence
	 * that tileIndex walks.
	 */
	DownloadQueue downloadQueue;

	/**
	 * True while any animateView animation is running; the legend and options taps in doAction are
	 * ignored until it ends.
	 */
	private boolean optionsAnimating = false;
	/**
	 * Alternates between 0 and 0.01 on each SOS press, so two presses in a row never ask for the
	 * identical camera position.
	 */
	private float sosZoomOffset = 0;
	/**
	 * Set just before the SOS camera move; the map-loaded callback clears it so each press shares
	 * at most one snapshot.
	 */
	private boolean sosPending = false;
	/**
	 * Items of the current download not yet reported complete; counted down by
	 * tileDownloadListener.
	 */
	int tilesLeft = 0;
	boolean downloading = false;
	/**
	 * Position in the combined sequence of tile keys followed by overlay keys. With 10 tiles and 3
	 * overlays, index 11 means overlay key 1.
	 */
	int tileIndex = 0;
	/**
	 * Filled by LocationAddressTask and appended after "///" in the shared SOS message; empty
	 * until the lookup returns.
	 */
	private String locationAddress = "";
	AlertDialog subscriptionDialog;
	/**
	 * Updated by the subscription callback registered in onCreate; until it reports, the offline
	 * map button shows the subscription alert.
	 */
	Boolean hasSubscription = false;

	/**
	 * One listener is shared by every item enqueued for a download. Each completion enqueues the
	 * next item, so only one item is in flight at a time.
	 */
	private DownloadListener tileDownloadListener = new DownloadListener() {
		@Override
		public void onProgress(Float aFloat) {

		}

		@Override
		public void onComplete() {
			downloadProgressBar.incrementProgressBy(downloadStep);
			// Completions that come in after a cancel still reach this point, but because
			// downloading is then false they neither count down nor start another item.
			if (downloading) {
				// Pre-decrement: with one item left, tilesLeft drops from 1 to 0 here and the
				// region is marked downloaded instead of asking for another tile.
				if (--tilesLeft == 0) {
					downloading = false;
					offlineRegion.setDownloaded(true);
					downloadProgressBar.setProgress(0);
					showDownloadedState();
				} else {
					TerrainMapActivity.this.downloadNextTile();
				}
			}
		}
	};

	/**
	 * Runs once the map fragment has its GoogleMap. It installs both tile layers, the zoom rules
	 * and the click handling, then the start camera, the location layer and the offer clusters.
	 */
	@Override
	public void onMapReady(GoogleMap mapController) {
		map = mapController;
		// Hides the built-in base map, so only the tile overlays added below draw the terrain.
		map.setMapType(GoogleMap.MAP_TYPE_NONE);
		map.setMaxZoomPreference(17f);
		// Fills the SOS location text and the download section, and with true it also plays the
		// options panel's hide, show and slide-out sequence.
		updateLocationUi(true);
		// Each request builds a DownloadItem for the tile's x, y and zoom. It returns a file URL
		// when getLocalUri has a local copy and the remote URL otherwise, so downloaded areas draw
		// without a network. Tiles are declared 1024 by 1024 pixels.
		UrlTileProvider osmTileProvider = new UrlTileProvider(1024, 1024) {
			@Override
			public synchronized URL getTileUrl(int x, int y, int zoom) {
				DownloadItem tileItem = new DownloadItem(TileSource.osm_tiles, x, y, zoom);
				URI localPath = tileItem.getLocalUri();
				if (localPath != null) {
					try {
						// A malformed file URL is only logged, and the code falls through to the
						// remote URL below.
						return new URL("file:///" + localPath.getPath());
					} catch (MalformedURLException ex) {
						ex.printStackTrace();
					}
				}
				return tileItem.getUrl();
			}
		};
		// Z-index -1 keeps this base layer under the piste layer, which sits at 0.
		osmOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(osmTileProvider).zIndex(-1f));
		UrlTileProvider pisteTileProvider = new UrlTileProvider(1024, 1024) {
			@Override
			public synchronized URL getTileUrl(int x, int y, int zoom) {
				DownloadItem tileItem = new DownloadItem(TileSource.piste_tiles, x, y, zoom);
				URI localPath = tileItem.getLocalUri();
				if (localPath != null) {
					try {
						return new URL("file:///" + localPath.getPath());
					} catch (MalformedURLException ex) {
						ex.printStackTrace();
					}
				}
				return tileItem.getUrl();
			}
		};
		pisteOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(pisteTileProvider).zIndex(0.0f));
		// The zoom limits are reset at the start of every camera move. Online, the minimum is
		// cleared and the maximum is 17. Offline, only a minimum of 15 is set, so the earlier
		// maximum of 17 stays in force.
		map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				if (TerrainMapActivity.this.isNetworkConnected()) {
					map.resetMinMaxZoomPreference();
					map.setMaxZoomPreference(17f);
				} else {
					map.setMinZoomPreference(15f);
				}
			}
		});
		// A tap on empty map closes whichever of the options and offer panels is not already gone.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				if (optionsScroll.getVisibility() != View.GONE) {
					animateOptionsPanel(false);
				}
				if (offerLayout.getVisibility() != View.GONE) {
					animateOfferPanel(false);
				}
			}
		});

		map.moveCamera(CameraUpdateFactory.newCameraPosition(initialCameraPosition()));
		// The built-in my-location button is turned off; recenterButton calls recenterOnLocation
		// instead.
		map.getUiSettings().setMyLocationButtonEnabled(false);

		enableMyLocation();

		// Set up after the camera move, so the first clustering pass has the starting position to
		// work with.
		setupClusterManager();
	}

	/**
	 * True only when a ConnectivityManager exists and its active network is connected or
	 * connecting; no active network gives false.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Without fine location it asks for it with request code 999 and returns at once.
	 * onRequestPermissionsResult calls back in here after a grant, which then takes the granted
	 * branch.
	 */
	@SuppressLint("RestrictedApi")
	private void enableMyLocation() {
		// Check if the Location permission has been granted
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request for permission
			this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 999);
		} else {
			// Location permission has been granted, continue as usual.
			map.setMyLocationEnabled(true);
			// The recenter button is shown only once the location layer is on.
			recenterButton.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("TerrainMapActivity", "onRequestPermissionsResult: " + permissions + "<<<>>>" + grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 is getLastKnownLocation's request. It comes first when the map loads, and the
		// system then turns down the 999 request made while it is still open.
		if (requestCode == 999 || requestCode == 1) {
			// Response received for Location permission
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// After a grant, whether from code 999 or code 1, this turns on the location layer
				// and shows the recenter button.
				enableMyLocation();
			}
		}
	}

	/**
	 * Chooses the start view in order: the spot's position at zoom 15, then the last saved LatLng
	 * at zoom 15, then latitude 0, longitude 0 at zoom 0, which shows the whole world.
	 */
	private CameraPosition initialCameraPosition() {
		if (spot != null) {
			return this.cameraAt(spot.getPosition());
		}
		LatLng locLatLng = AppPreferences.getInstance().getLastLatLng();
		if (locLatLng != null) {
			return CameraPosition.fromLatLngZoom(locLatLng, 15.0f);
		}
		return CameraPosition.fromLatLngZoom(new LatLng(0,0), 0f);
	}

	private CameraPosition cameraAt(LatLng latLng) {
		return CameraPosition.fromLatLngZoom(latLng, 15.0f);
	}

	/**
	 * The cluster manager takes over the map's single camera-idle and marker-click listeners, so
	 * other code must not replace them.
	 */
	private void setupClusterManager() {
		clusterManager = new OfferClusterManager(this, map);
		map.setOnCameraIdleListener(clusterManager);
		map.setOnMarkerClickListener(clusterManager);
		clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<OfferItem>() {
			@Override
			public boolean onClusterClick(Cluster<OfferItem> cluster) {
				// Returning true consumes cluster taps, so tapping a cluster does nothing.
				return true;
			}
		});
		clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<OfferItem>() {
			@Override
			public boolean onClusterItemClick(OfferItem offerItem) {
				Log.d("TerrainMapActivity", "onClusterItemClick");
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				offerTitleText.setText(offerItem.getTitle());
				offerSubtitleText.setText(offerItem.getSubtitle());
				offerDescText.setText(offerItem.getDescription());
				// Picks the drawable by name, so rose 3 looks up "offers_rose_3". getIdentifier
				// gives 0 when no drawable has that name.
				@SuppressLint("DiscouragedApi") int imageId =
						SFLApplication.getInstance().getResources().getIdentifier("offers_rose_" +offerItem.getRose(), "drawable",
									SFLApplication.getInstance().getPackageName());
				offerImage.setImageResource(imageId);
				// The link stored here is what doAction's ll_offer case opens when the panel is
				// tapped.
				offerLayout.setTag(offerItem.getLink());
				if (offerLayout.getVisibility() != View.VISIBLE) {
					animateOfferPanel(true);
				}
				// Clusters are recomputed after each item tap.
				clusterManager.cluster();
				return true;
			}
		});

		addOffers();
	}

	/**
	 * Adds every stored offer to the cluster manager. It is called only from setupClusterManager,
	 * once per map setup.
	 */
	private void addOffers() {
		Log.d("TerrainMapActivity", "addOffers - start");
		Map<Long, OfferItem> offers = AppPreferences.getInstance().getOfferStore().getOffers();
		for (OfferItem item : offers.values()) {
			clusterManager.addItem(item);
		}
		Log.d("TerrainMapActivity", "addOffers - end" + offers.size());
	}

	/**
	 * Request code 3 is the file picker started by doAction's btn_gpxtracks case. The spinner is
	 * shown before the background read, and the read result path hides it again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 3){
			progressBar.setVisibility(View.VISIBLE);
			if(resultCode == RESULT_CANCELED || data == null) {
				showInvalidFileDialog();
			} else {
				Uri fileUri = data.getData();
				ImportFileTask task = new ImportFileTask();
				task.execute(fileUri);
			}
		}
	}

	/**
	 * Order matters. Views are found first, because loadImportRows fills tracksLayout and later
	 * code reads other views. The spot is resolved before getMapAsync, since onMapReady's camera
	 * and download state depend on spot and offlineRegion.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terrain_map);

		legendButton = findViewById(R.id.btn_legend);
		optionsButton = findViewById(R.id.btn_options);
		legendImage = findViewById(R.id.img_legend);
		optionsScroll = findViewById(R.id.ll_options);
		sosDescText = findViewById(R.id.txt_sos_desc);
		offlineMapDescText = findViewById(R.id.txt_offlinemap_desc);
		gpxTracksDescText = findViewById(R.id.txt_gpxtracks_desc);
		downloadLayout = findViewById(R.id.ll_download);
		progressBar = findViewById(R.id.progressBar);
		downloadProgressBar = findViewById(R.id.pgb_download);
		downloadProgressBar.setVisibility(View.GONE);
		offlineMapButton = findViewById(R.id.btn_offlinemap);
		recenterButton = findViewById(R.id.btn_recenter);
		offerLayout = findViewById(R.id.ll_offer);
		offerDescText = findViewById(R.id.txt_offer_desc);
		offerTitleText = findViewById(R.id.txt_offer_title);
		offerSubtitleText = findViewById(R.id.txt_offer_subtitle);
		offerImage = findViewById(R.id.img_offer);
		tracksLayout = findViewById(R.id.tracksLayout);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		legendImage.setVisibility(View.GONE);
		offerLayout.setVisibility(View.GONE);

		AppPreferences appState = AppPreferences.getInstance();
		// With no stored spots the screen closes at once and returns, so the map is never
		// requested and no other fields are set.
		if (appState.getSpotStore().getSpots().size() == 0) {
			this.finish();
			return;
		}
		AppPreferences.getInstance().subscriptionCallback = new BooleanCallback() {
			@Override
			public void onResult(Boolean aBoolean) {
				hasSubscription = aBoolean;
			}
		};
		this.loadImportRows();
		this.what3words = new What3WordsV3("YOUR_API_KEY",this.getApplicationContext());
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// Bundle.getLong returns 0 for a missing key. Only a negative id selects the general
			// map titled "TERRAIN MAP".
			long spotId = extras.getLong("spot_id");
			if (spotId > -1) {
				spot = appState.getSpotStore().getSpot(spotId);
				offlineRegion = AppPreferences.getInstance().getForecastSettings(spotId);
				setTitle(spot.getName().toUpperCase());
			} else {
				setTitle("TERRAIN MAP");
			}
		}
		locationClient = LocationServices.getFusedLocationProviderClient(this);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		// Asynchronous; onMapReady is called on this activity when the map is ready.
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Reclusters offers when the map already exists, runs the preferences sync task, and logs an
	 * "sf_content_view" analytics event. The event uses the spot's id and name, or "-1" and
	 * "unspecified" without a spot.
	 */
	@Override
	protected void onResume() {
		if (clusterManager != null) {
			clusterManager.cluster();
		}
		super.onResume();
		AppPreferences.getInstance().getSyncTask().run();
		String itemId = "-1";
		String itemName = "unspecified";
		if (spot != null) {
			itemId = String.valueOf(spot.getId());
			itemName = spot.getName();
		}
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "terrain");
		firebaseAnalytics.logEvent("sf_content_view", bundle);
	}

	/**
	 * Leaving the screen cancels any running download and returns the button to its ready state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (offlineRegion != null) {
			this.stopDownload();
		}
	}

	/**
	 * Reads the picked document as text off the main thread and passes it to importFileContents on
	 * the main thread.
	 */
	private class ImportFileTask extends AsyncTask<Uri, Void, String> {
		@Override
		protected String doInBackground(Uri... uris) {
			Uri uri = uris[0];
			// Both are closed when the read ends, whether it succeeds or fails.
			try (InputStream iStream =   getContentResolver().openInputStream(uri);
				 BufferedReader br = new BufferedReader(new InputStreamReader(iStream))) {
				// Lines are joined with '\n', so any line breaks in the file become '\n' and the
				// text always ends with one.
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					out.append(line);
					out.append('\n');
				}
				String result = out.toString();
				Log.d("TerrainMapActivity", result);
				return result;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Reached only after an IOException; onPostExecute reads null as an unreadable file.
			return null;
		}

		@Override
		protected void onPostExecute(String fileData) {
			super.onPostExecute(fileData);

			// The file could not be read
			if (fileData == null) {
				progressBar.setVisibility(View.GONE);
				showInvalidFileDialog();
				return;
			}
			importFileContents(fileData, true);
		}
	}

	/**
	 * Turns the stored last location into a three-word address in English on a background thread.
	 * Callers start it only after a last location has been stored or checked non-null.
	 */
	private class LocationAddressTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			Coordinates coordinates = new Coordinates(AppPreferences.getInstance().getLastLocation().getLatitude(), AppPreferences.getInstance().getLastLocation().getLongitude());
			ConvertTo3WA result = what3words.convertTo3wa(coordinates).language("en").execute();
			// Kept in the field so shareLocation can add the address to the SOS message later.
			locationAddress = result.getWords();
			return result.getWords();
		}

		@Override
		protected void onPostExecute(String restLocationAddress) {
			super.onPostExecute(restLocationAddress);
			// A null result leaves the SOS text as updateLocationUi set it, without an address.
			if (restLocationAddress != null) {
				sosDescText.setText(SettingsOptions.formatLocation(TerrainMapActivity.this, AppPreferences.getInstance().getLastLocation(), restLocationAddress), TextView.BufferType.SPANNABLE);
			}
		}
	}

	private void showInvalidFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.invalid_file);
		builder.setMessage(R.string.unable_to_import);
		builder.setPositiveButton("OK", null);
		builder.show();

	}

	/**
	 * Plain holders filled by parseGpx; nothing is drawn until every child of the root has been
	 * parsed.
	 */
	private class ParsedPoint {
		String name = "";
		String description = "";
		LatLng position = null;
	}

	private  class ParsedRoute {
		String name = "";
		List<LatLng> points = new ArrayList<>();
	}

	/**
	 * One GPX trk; each of its trkseg elements becomes a separate ParsedTrack and later a separate
	 * polyline.
	 */
	private class ParsedTrackGroup {
		String name = "";
		List<ParsedTrack> tracks = new ArrayList<>();
	}

	private class ParsedTrack {
		String name = "";
		List<LatLng> points = new ArrayList<LatLng>();
	}

	/**
	 * Parses the text as XML and chooses the parser by the root element's name, ignoring case: gpx
	 * or kml. On success it hides the spinner, offers the save dialog when shouldSave is true, and
	 * returns the drawn map objects so removeOverlays can later take them off. shouldSave is true
	 * for newly picked files and false when a saved row is redrawn.
	 */
	private List<Object> importFileContents(String fileData, boolean shouldSave) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(fileData));
			Document doc = db.parse(is);
			// Merges adjacent text nodes, so getTextContent returns whole names.
			doc.getDocumentElement().normalize();
			String fileKey = doc.getDocumentElement().getNodeName();
			if (fileKey.equalsIgnoreCase("gpx")) {
				ImportedItem importedItem = parseGpx(doc);
				if (importedItem != null) {
					progressBar.setVisibility(View.GONE);
					if (shouldSave) {
						showSaveImportDialog(fileData, "gpx", importedItem.getName(), importedItem.getOverlays());
					}
					return importedItem.getOverlays();
				}
			} else if (fileKey.equalsIgnoreCase("kml")) {
				try {
					// KmlLayer reads a stream, so the same text is parsed a second time from its
					// bytes.
					InputStream kmlStream = new ByteArrayInputStream(fileData.getBytes());
					KmlLayer kmlLayer = new KmlLayer(map, kmlStream, getApplicationContext());
					String importedName = parseKmlLayer(kmlLayer);
					if (importedName != null) {
						progressBar.setVisibility(View.GONE);
						// The whole layer is the single overlay entry; removeOverlays removes it
						// through its KmlLayer branch.
						List<Object> importedOverlay = new ArrayList<>();
						importedOverlay.add(kmlLayer);
						if (shouldSave) {
							showSaveImportDialog(fileData, "kml", importedName, importedOverlay);
						}
						return importedOverlay;
					}
				} catch (NoSuchElementException | IOException | IllegalStateException | XmlPullParserException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException ioe) {
			ioe.printStackTrace();
		}
		// Reached for an unknown root, a parse error, or a file with nothing to draw; every such
		// case shows the same invalid-file dialog and returns null.
		progressBar.setVisibility(View.GONE);
		showInvalidFileDialog();
		return null;
	}

	/**
	 * Reads only the direct children of the root. A later metadata or name child overrides an
	 * earlier one as the import name. Waypoints, routes and track segments without any valid
	 * coordinates are dropped. Each child is parsed inside its own try, so a bad child is logged
	 * and skipped while the rest are still drawn. Everything kept is then drawn and framed, and
	 * null is returned when nothing is left.
	 */
	private ImportedItem parseGpx(Document document) {
		String gpxName = "";
		List<ParsedPoint> points = new ArrayList<>();
		List<ParsedRoute> routes = new ArrayList<>();
		List<ParsedTrackGroup> trackGroups = new ArrayList<>();
		ParsedPoint pt;

		Element gpx = document.getDocumentElement();
		NodeList itemChildNodes = gpx.getChildNodes();
		for (int j = 0; j < itemChildNodes.getLength(); ++j) {
			if (itemChildNodes.item(j).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) itemChildNodes.item(j);
			Log.d("TerrainMapActivity", "importGPX: "+ itemChildNodes.getLength() + " "+j+child.getNodeName() );
			try {
				switch (child.getNodeName().toLowerCase()) {
					case "metadata":
						NodeList metadataN = child.getElementsByTagName("name");
						Node nameN;
						if (metadataN.getLength() > 0) {
							nameN = metadataN.item(0);
							gpxName = nameN.getTextContent();
						}
						NodeList metadataDesc = child.getElementsByTagName("desc");
						Node gpxDescNode;
						if (metadataDesc.getLength() > 0) {
							gpxDescNode = metadataDesc.item(0);
							String gpxDesc = gpxDescNode.getTextContent();
						}
						break;
					case "name":
						gpxName = child.getTextContent();
						break;
					case "wpt":
						if (!child.hasAttribute("lat") || !child.hasAttribute("lon")) {
							// Inside the switch, continue moves on to the next child of the root,
							// so a waypoint without both lat and lon is skipped.
							continue;
						}
						pt = new ParsedPoint();
						// A non-numeric lat or lon throws NumberFormatException, which the catch
						// below logs, dropping only this waypoint.
						double lat = Double.parseDouble(child.getAttribute("lat"));
						double lon = Double.parseDouble(child.getAttribute("lon"));
						pt.position = new LatLng(lat, lon);
						NodeList nameNodeList = child.getElementsByTagName("name");
						if (nameNodeList.getLength() > 0) {
							Node nameNode2 = nameNodeList.item(0);
							pt.name = nameNode2.getTextContent();
						}
						NodeList descNodeList = child.getElementsByTagName("desc");
						if (descNodeList.getLength() > 0) {
							Node descNode = descNodeList.item(0);
							pt.description = descNode.getTextContent();
						}
						points.add(pt);
						break;
					case "trk":
						ParsedTrackGroup trackGroup = new ParsedTrackGroup();
						// getElementsByTagName searches all descendants, so this takes the first
						// name anywhere under the trk in document order.
						NodeList trkNameNodeList = child.getElementsByTagName("name");
						if (trkNameNodeList.getLength() > 0) {
							Node trkNameNode = trkNameNodeList.item(0);
							trackGroup.name = trkNameNode.getTextContent();
						}
						NodeList segList = child.getElementsByTagName("trkseg");
						for (int t = 0; t < segList.getLength(); ++t) {
							Element segElement = (Element) segList.item(t);
							if (segElement.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							ParsedTrack track = new ParsedTrack();
							NodeList segNameNodeList = segElement.getElementsByTagName("name");
							if (segNameNodeList.getLength() > 0) {
								Node segNameNode = segNameNodeList.item(0);
								track.name = segNameNode.getTextContent();
							}
							NodeList segPtList = segElement.getElementsByTagName("trkpt");
							for (int w = 0; w < segPtList.getLength(); ++w) {
								Element segPtElement = (Element) segPtList.item(w);
								if (segPtElement.getNodeType() != Node.ELEMENT_NODE) {
									continue;
								}
								if (segPtElement.hasAttribute("lat") && segPtElement.hasAttribute("lon")) {
									track.points.add(
											new LatLng(
													Double.parseDouble(segPtElement.getAttribute("lat")),
													Double.parseDouble(segPtElement.getAttribute("lon"))
											)
									);
								}
							}
							// Segments with no usable trkpt are dropped, and a trk whose segments
							// were all dropped is left out of trackGroups below.
							if (track.points.size() > 0) {
								trackGroup.tracks.add(track);
							}
						}
						if (trackGroup.tracks.size() > 0) {
							trackGroups.add(trackGroup);
						}
						break;
					case "rte":
						ParsedRoute route = new ParsedRoute();
						NodeList rteNameList = child.getElementsByTagName("name");
						if (rteNameList.getLength() > 0) {
							Node rteNameNode = rteNameList.item(0);
							route.name = rteNameNode.getTextContent();
						}
						NodeList rtePtList = child.getElementsByTagName("rtept");
						for (int r = 0; r < rtePtList.getLength(); ++r) {
							Element e = (Element) rtePtList.item(r);
							if (e.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							if (e.hasAttribute("lat") && e.hasAttribute("lon")) {
								route.points.add(
										new LatLng(
												Double.parseDouble(e.getAttribute("lat")),
												Double.parseDouble(e.getAttribute("lon"))
										)
								);
							}
						}
						if (route.points.size() > 0) {
							routes.add(route);
						}
						break;
				}
			} catch (Exception | Error e) {
				e.printStackTrace();
			}
		}
		// Every kept waypoint, route and segment has at least one coordinate, so the bounds
		// builder always gets a point and build() does not throw.
		if (routes.size() > 0 || trackGroups.size() > 0 || points.size() > 0) {
			LatLngBounds.Builder bb = new LatLngBounds.Builder();
			List<Object> importedOverlay = new ArrayList<>();
			for (ParsedPoint parsedPoint : points) {
				importedOverlay.add(
						this.map.addMarker(
								new MarkerOptions()
										.position(parsedPoint.position)
										.title(parsedPoint.name)
										.snippet(parsedPoint.description)
						)
				);
				bb.include(parsedPoint.position);
			}
			for (ParsedRoute parsedRoute : routes) {
				PolylineOptions polyline = new PolylineOptions();
				for (LatLng p : parsedRoute.points) {
					polyline.add(p);
					bb.include(p);
				}
				importedOverlay.add(
						this.map.addPolyline(polyline)
				);
			}
			for (ParsedTrackGroup parsedTrackGroup : trackGroups) {
				for (ParsedTrack trk : parsedTrackGroup.tracks) {
					PolylineOptions polyline = new PolylineOptions();
					for (LatLng p : trk.points) {
						polyline.add(p);
						bb.include(p);
					}
					importedOverlay.add(
							this.map.addPolyline(polyline)
					);
				}
			}
			int padding = 32; // offset from edges of the map in pixels
			// Passing the screen's width and height uses the newLatLngBounds overload that does
			// not need the map to have been laid out. A single waypoint gives zero-size bounds,
			// and the camera then zooms as close as allowed, up to the cap of 17.
			this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bb.build(),
					this.getResources().getDisplayMetrics().widthPixels,
					this.getResources().getDisplayMetrics().heightPixels,
					padding));
			return new ImportedItem(gpxName, importedOverlay);
		}
		return null;
	}

	/**
	 * Adds the whole layer to the map, then gathers coordinates only to frame the camera. It
	 * prefers the first top-level container's ground overlays, placemarks and name, and falls back
	 * to the layer's own lists when the container gives none. Found coordinates move the camera
	 * and return the name, which is "" without a container name but still counts as success.
	 * Finding none removes the layer and returns null.
	 */
	private String parseKmlLayer(KmlLayer kmlLayer) {
		String kmlName = "";
		List<Object> points = new ArrayList<>();
		if (kmlLayer == null) {
			Log.d("TerrainMapActivity", "onPostExecute: layer is NULL");
		} else {
			// Retrieve the various containers and sets of geometries.
			try {
				kmlLayer.addLayerToMap();
				Log.d("TerrainMapActivity", "onActivityResult2: "+(kmlLayer.getPlacemarks() == null));
				Iterable<KmlContainer> containers = kmlLayer.getContainers();
				Log.d("TerrainMapActivity", "onActivityResult3: "+(containers == null));
				Iterator<KmlGroundOverlay> groundOverlays = null;
				Iterator<KmlPlacemark> geomItems = null;
				if (containers != null && kmlLayer.hasContainers()) {
					try {
						// Only the first top-level container is read; sibling and nested
						// containers add nothing to the camera bounds.
						KmlContainer container = containers.iterator().next();
						if (container.hasProperty("name")) {
							kmlName = container.getProperty("name");
						}
						if (container.getGroundOverlays() != null) {
							groundOverlays = container.getGroundOverlays().iterator();
						}
						if (container.getPlacemarks() != null) {
							geomItems = container.getPlacemarks().iterator();
						}
					} catch (NoSuchElementException nse) {

					}

				}
				// The layer-level lists are used when the container gave no iterator or an empty
				// one.
				if ((groundOverlays == null || !groundOverlays.hasNext()) && kmlLayer.getGroundOverlays() != null) {
					groundOverlays = kmlLayer.getGroundOverlays().iterator();
				}
				if ((geomItems == null || !geomItems.hasNext()) && kmlLayer.getPlacemarks() != null) {
					geomItems = kmlLayer.getPlacemarks().iterator();
				}
				if (groundOverlays != null && groundOverlays.hasNext()) {
					while (groundOverlays.hasNext()) {
						KmlGroundOverlay groundOverlay = groundOverlays.next();
						// A ground overlay adds its north-east and south-west corners, so the
						// camera covers the whole image.
						points.add(groundOverlay.getLatLngBox().northeast);
						points.add(groundOverlay.getLatLngBox().southwest);
					}
				}
				if (geomItems != null && geomItems.hasNext()) {
					while (geomItems.hasNext()) {
						KmlPlacemark geomItem = geomItems.next();
						// Points add one coordinate, line strings add every vertex, and polygons
						// add only the outer boundary; other geometry types add nothing.
						switch (geomItem.getGeometry().getGeometryType().toLowerCase()) {
							case "point":
								points.add(((KmlPoint) geomItem.getGeometry()).getGeometryObject());
								break;
							case "linestring":
								for (Object latLng : ((KmlLineString) geomItem.getGeometry()).getGeometryObject()) {
									points.add(latLng);
								}
								break;
							case "polygon":
								KmlPolygon kmlPolygon = (KmlPolygon) geomItem.getGeometry();
								points.addAll(kmlPolygon.getOuterBoundaryCoordinates());
								break;
							default:
								break;
						}
					}
				}
			} catch (XmlPullParserException | IOException e) {
				e.printStackTrace();
			}
		}
		if (points.size() > 0) {
			LatLngBounds.Builder bb = new LatLngBounds.Builder();
			for (Object ll: points) {
				bb.include((LatLng) ll);
			}
			int padding = 32; // offset from edges of the map in pixels
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bb.build(),
					getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels,
					padding));
			return kmlName;
		}
		try {
			if (kmlLayer.isLayerOnMap()) {
				kmlLayer.removeLayerFromMap();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Enqueues exactly one item with the shared listener and advances tileIndex. With 4 tile keys
	 * and 2 overlay keys, indexes 0 to 3 fetch tiles, 4 and 5 fetch overlays 0 and 1, and 6 resets
	 * the index to 0 and enqueues nothing.
	 */
	private void downloadNextTile() {
		if (tileIndex < downloadQueue.getTileKeys().size()) {
			DownloadItem download = downloadQueue.getTileItems().get(downloadQueue.getTileKeys().get(tileIndex));
			download.listener = tileDownloadListener;
			DownloadManager.getInstance().enqueue(download);
		} else {
			// stopDownload sets tileIndex to Integer.MAX_VALUE, so a call after a stop lands past
			// the overlay keys and enqueues nothing.
			int overlayIndex = tileIndex - downloadQueue.getTileKeys().size();
			if (overlayIndex < downloadQueue.getOverlayKeys().size()) {
				DownloadItem overlayDownload = downloadQueue.getOverlayItems().get(downloadQueue.getOverlayKeys().get(overlayIndex));
				overlayDownload.listener = tileDownloadListener;
				DownloadManager.getInstance().enqueue(overlayDownload);
			} else {
				//Completed
				tileIndex = 0;
				return;
			}
		}
		++tileIndex;
	}

	/**
	 * Asks the fused client for its last fix, stores it as the last location and animates there at
	 * the current zoom. The listener is tied to this activity, so it is dropped when the activity
	 * stops.
	 */
	private void recenterOnLocation() {
		try {
			locationClient.getLastLocation().addOnCompleteListener(TerrainMapActivity.this, new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					if (task.isSuccessful()) {
						Location location = (Location) task.getResult();
						if (location != null) {
							AppPreferences.getInstance().setLastLocation(location);
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(location.getLatitude(), location.getLongitude()),
									map.getCameraPosition().zoom)
							);
						} else {
							// With no cached fix the camera stays where it is.
							Log.d("TerrainMapActivity", "onComplete: LOC IS NULL");
						}
					}
				}
			});
		} catch (SecurityException unlikely) {
			// getLastLocation throws SecurityException without location permission; it is only
			// logged.
			Log.e("Exception: %s", unlikely.getMessage());
		}
	}

	/**
	 * Clears tracksLayout before adding rows so saved imports are never listed twice. The rows
	 * start unselected and without overlays, which are drawn only when a row is tapped.
	 */
	private void loadImportRows() {
		List<ImportedItem> importedItems = loadSavedImports();
		tracksLayout.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < importedItems.size(); ++i) {
			addImportRow(layoutInflater, importedItems.get(i));
		}
	}

	/**
	 * Each stored entry is the title, the "~~||~~" separator and the full file text, and the title
	 * is cut at the first separator. For "Ridge~~||~~<gpx...>" the row is named "Ridge". Entries
	 * without a separator are skipped, and rows follow the stored set's iteration order, not the
	 * order they were saved.
	 */
	private List<ImportedItem> loadSavedImports() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Set<String> imports = prefs.getStringSet("xml_imports", new HashSet<>());
		List<ImportedItem> result = new ArrayList<>();
		Iterator<String> iterator = imports.iterator();
		while (iterator.hasNext()) {
			String import_key = iterator.next();
			int index = import_key.indexOf("~~||~~");
			if (index > -1) {
				String name = import_key.substring(0, index);
				result.add(new ImportedItem(name));
			}
		}
		return result;
	}

	/**
	 * Removes each drawn object by its type; objects of any other type are left alone.
	 */
	private void removeOverlays(List<Object> overlays) {
		for (Object o : overlays) {
			// Types, not class names, which a minified build renames.
			if (o instanceof Marker) {
				Marker m = (Marker) o;
				m.remove();
			} else if (o instanceof Polyline) {
				Polyline p = (Polyline) o;
				p.remove();
			} else if (o instanceof KmlLayer) {
				KmlLayer l = (KmlLayer) o;
				// Removing a KmlLayer can throw from the library, so it is guarded and only
				// logged.
				try {
					if (l.isLayerOnMap()) {
						l.removeLayerFromMap();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a new set rather than editing the one from getStringSet, whose returned set must not
	 * be modified. It keeps every entry whose title differs from the item's name, ignoring case,
	 * and drops entries without a separator. commit writes synchronously.
	 */
	private void removeImportFromPrefs(ImportedItem importedItem) {
		String iname = importedItem.getName();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Set<String> imports = prefs.getStringSet("xml_imports", new HashSet<>());
		Set<String> newImports = new HashSet<>();
		Iterator<String> iterator = imports.iterator();
		while (iterator.hasNext()) {
			String importKey = iterator.next();
			int index = importKey.indexOf("~~||~~");
			if (index > -1 && !importKey.substring(0, index).equalsIgnoreCase(iname)) {
				newImports.add(importKey);
			}
		}
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putStringSet("xml_imports", newImports);
		prefEditor.commit();
	}

	/**
	 * When idle it marks the download as running before startDownload enqueues the first item. The
	 * bar's maximum is the item total, so 120 tiles plus 8 overlays give a maximum of 128 and each
	 * completion adds 1.
	 */
	private void toggleOfflineDownload() {
		if (tilesLeft == 0 && !downloading) {
			downloadProgressBar.setVisibility(View.VISIBLE);
			downloading = true;
			showDownloadingState();
			tilesLeft = startDownload(this.offlineRegion.getSpot().getId());
			if (tilesLeft > 0) {
				downloadStep = 1;
			}
			downloadProgressBar.setMax(tilesLeft);
			downloadProgressBar.setProgress(0);
		} else {
			downloading = false;
			tileIndex = Integer.MAX_VALUE;
			tilesLeft = 0;
			downloadProgressBar.setProgress(0);
		}
	}

	/**
	 * Restarts at index 0, prepares the download manager, builds a fresh queue for the spot and
	 * enqueues its first item. It returns the tile and overlay count, which becomes tilesLeft.
	 */
	private int startDownload(long spotId) {
		tileIndex = 0;
		DownloadManager.getInstance().prepare();
		downloadQueue = new DownloadQueue(0, spotId);
		int totalTiles = downloadQueue.getTileItems().size() + downloadQueue.getOverlayItems().size();
		this.downloadNextTile();
		return totalTiles;
	}

	/**
	 * Returns the stored file text of the first entry whose title matches, ignoring case, and an
	 * empty string when none does. For "Ridge~~||~~<gpx/>", the separator is at index 5, and the
	 * text starting 6 characters later is "<gpx/>".
	 */
	private String getImportData(String name) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Set<String> imports = prefs.getStringSet("xml_imports", new HashSet<>());
		Iterator<String> iterator = imports.iterator();
		while (iterator.hasNext()) {
			String importKey = iterator.next();
			int index = importKey.indexOf("~~||~~");
			if (index > -1) {
				if (name.equalsIgnoreCase(importKey.substring(0, index))) {
					return importKey.substring(index + 6);
				}
			}
		}
		return "";
	}

	/**
	 * Writes the snapshot to the same PNG under the cache's images folder, replacing the previous
	 * one. It returns a FileProvider content Uri whose authority is the package name plus
	 * ".fileprovider", or null when writing fails. PNG output is lossless, so the quality value of
	 * 90 has no effect.
	 */
	private Uri saveBitmapForSharing(Bitmap image) {
		Uri contentUri = null;
		File imagePath = new File(getCacheDir(), "images");
		try {
			imagePath.mkdirs();
			File newFile = new File(imagePath, "shared_image.png");
			FileOutputStream out = new FileOutputStream(newFile);
			image.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", newFile);
		} catch (IOException e) {
			Log.d("TerrainMapActivity","IOException while trying to write file for sharing: " + e.getMessage());
		}
		return contentUri;
	}

	/**
	 * Download running: the button stays enabled, white, and reads Cancel.
	 */
	private void showDownloadingState() {
		offlineMapButton.setEnabled(true);
		offlineMapButton.setTextColor(ContextCompat.getColor(SFLApplication.getInstance(), R.color.white));
		offlineMapButton.setText(this.getString(R.string.cancel));
	}

	/**
	 * Finished download: the button is greyed and disabled, and the text says the offline map is
	 * available. Like showDownloadReadyState it reads offlineRegion, so it must not run while that
	 * is null.
	 */
	private void showDownloadedState() {
		offlineMapButton.setEnabled(false);
		offlineMapButton.setTextColor(ContextCompat.getColor(SFLApplication.getInstance(), R.color.grey));
		offlineMapButton.setText(this.getString(R.string.download)+" ...");
		offlineMapDescText.setText(offlineRegion.getSpot().getName()+"\nOffline map is available.");
		downloadProgressBar.setVisibility(View.GONE);
	}

	private void showDownloadReadyState() {
		offlineMapButton.setEnabled(true);
		offlineMapButton.setTextColor(ContextCompat.getColor(SFLApplication.getInstance(), R.color.white));
		offlineMapButton.setText(this.getString(R.string.download)+" ...");
		offlineMapDescText.setText(offlineRegion.getSpot().getName()+"\nDownload offline map.");
		downloadProgressBar.setVisibility(View.GONE);
	}

	/**
	 * Formats the coordinates to four decimals with the UK locale, so a dot is the decimal
	 * separator on any device; 45.83261 becomes "45.8326". Without a stored location only the
	 * heading line is sent. The read-permission flag lets the chosen app open the image Uri.
	 */
	private void shareLocation(Uri bmpUri) {
		String message = "";
		progressBar.setVisibility(View.GONE);

		Location location = AppPreferences.getInstance().getLastLocation();
		if (location != null) {
			message = "Here's my current location (sent via Alpine-Report.example app):\n" +
					"https://www.google.co.uk/maps/place/" +
					String.format(java.util.Locale.UK, "%.4f", location.getLatitude()) +
					"," +
					String.format(java.util.Locale.UK, "%.4f", location.getLongitude()) +
					"\n\n///"+locationAddress;
		} else {
			message = "Here's my current location (sent via Alpine-Report.example app):\n";
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_STREAM,bmpUri);

		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		TerrainMapActivity.this.startActivity(Intent.createChooser(intent,"Share my location..."));
	}

	/**
	 * The row's tag is its ImportedItem. Delete removes the row, the saved entry and any overlays
	 * still drawn for it.
	 */
	private void confirmDeleteImport(View row) {
		ImportedItem importedItem = (ImportedItem) row.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(TerrainMapActivity.this);
		builder.setTitle("Confirm delete "+importedItem.getName());
		builder.setMessage("Are you sure you would like to remove this import?");
		builder.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tracksLayout.removeView(row);
						tracksLayout.refreshDrawableState();
						removeImportFromPrefs(importedItem);
						removeOverlays(importedItem.getOverlays());
					}
				});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// show the alert message
		builder.show();
	}

	/**
	 * Shows the location in the SOS text, using a fresh last-known fix, or else the stored last
	 * location, or else a not-acquired message. A lookup of the three-word address starts whenever
	 * a location exists. The download section appears only with an offlineRegion, and its button
	 * state is refreshed only while no download runs, so a running download keeps its Cancel
	 * label.
	 */
	private void updateLocationUi(boolean show) {
		Location location = getLastKnownLocation();
		if (location != null) {
			// A fresh fix replaces the stored last location, which LocationAddressTask and the SOS
			// action read.
			AppPreferences.getInstance().setLastLocation(location);
			sosDescText.setText(SettingsOptions.formatLocation(this, location, ""), TextView.BufferType.SPANNABLE);
			LocationAddressTask task = new LocationAddressTask();
			task.execute( );
		} else {
			Location lastLocation = AppPreferences.getInstance().getLastLocation();
			if (lastLocation != null) {
				sosDescText.setText(SettingsOptions.formatLocation(this, lastLocation, ""), TextView.BufferType.SPANNABLE);
				LocationAddressTask task = new LocationAddressTask();
				task.execute( );
			} else {
				sosDescText.setText(R.string.current_location_not_acquire);
			}
		}
		if (offlineRegion == null) {
			downloadLayout.setVisibility(View.GONE);
		} else {
			if (!downloading) {
				if (offlineRegion.isDownloaded()) {
					showDownloadedState();
				} else {
					showDownloadReadyState();
				}
			}
			downloadLayout.setVisibility(View.VISIBLE);
		}
		gpxTracksDescText.setText(R.string.add_gps_tracks);
		if (show) {
			// Starts a near-instant hide and then a 300 ms slide-in. The slide-in passes chain
			// true, so when it ends the panel slides out again.
			animateView(false, optionsScroll, optionsButton, 0, -optionsScroll.getWidth(),0,0, 1,false);
			animateView(true, optionsScroll, optionsButton, -optionsScroll.getWidth(), 0,0,0,300,true );
		}
	}

	/**
	 * Shows the custom subscription layout with a transparent window behind it. doAction's
	 * btn_cancel and btn_subscribe cases dismiss it through subscriptionDialog.
	 */
	private void showSubscriptionAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TerrainMapActivity.this);
		View inflatedLayout = getLayoutInflater().inflate(R.layout.subscription_alert_view, null);
		builder.setView(inflatedLayout);
		subscriptionDialog = builder.create();
		subscriptionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		subscriptionDialog.show();
	}

	/**
	 * Save is enabled only while the field has text. A title that is empty after trimming reopens
	 * this dialog. A title already saved, ignoring case, leads through showNameExistsDialog back
	 * to this dialog. A successful save adds a selected row that holds the overlays already drawn.
	 * Skip saves nothing but leaves the drawn overlays on the map.
	 */
	private void showSaveImportDialog(String importData, String importType, String importTitle , List<Object> importedOverlay) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TerrainMapActivity.this);
		builder.setTitle("Save imported "+importType+" file");
		builder.setMessage("Enter a title for the import");
		final EditText input = new EditText(this);
		input.setText(importTitle);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This importTitle is the typed text and shadows the parameter, so a name clash
				// carries the typed title into the next dialog.
				String importTitle = input.getText().toString().trim();
				if (!importTitle.isEmpty()) {
					if (saveImport(importTitle, importData)) {
						ImportedItem importedItem = new ImportedItem(importTitle, importedOverlay);
						importedItem.setSelected(true);
						LayoutInflater layoutInflater = (LayoutInflater) TerrainMapActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						addImportRow(layoutInflater, importedItem);
					} else {
						// The same file text and overlay list travel through the retry dialogs, so
						// nothing is parsed or drawn again.
						showNameExistsDialog(importData, importType, importTitle, importedOverlay);
					}
				} else {
					showSaveImportDialog(importData, importType, importTitle, importedOverlay);
				}
			}
		});
		builder.setNegativeButton("Skip",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// The dialog is created and shown before getButton is called, because an AlertDialog's
		// buttons are null until it is shown.
		AlertDialog ad = builder.create();
		ad.show();
		if (importTitle.isEmpty()) {
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else {
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		}
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				if(TextUtils.isEmpty(editable)){
					ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
				else{
					ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
	}

	/**
	 * Slides the offer panel up from one panel height below its place in 100 ms, or down by the
	 * same height in 300 ms. animateView hides the recenter button during this and shows it again
	 * once the panel is gone.
	 */
	private void animateOfferPanel(boolean show) {
		if (show) {
			animateView(true, offerLayout, null, 0, 0,offerLayout.getHeight(),0, 100, false);
		} else {
			animateView(false, offerLayout, null, 0, 0, 0, offerLayout.getHeight(), 300, false);
		}
	}

	/**
	 * Slides the options panel in from one panel width to the left, or out to the same point.
	 * optionsButton is hidden while the panel is out and returns once it closes.
	 */
	private void animateOptionsPanel(boolean show) {
		if (show) {
			animateView(true, optionsScroll, optionsButton, -optionsScroll.getWidth(), 0,0,0,100,false );

		} else {
			animateView(false, optionsScroll, optionsButton, 0, -optionsScroll.getWidth(), 0, 0, 300, false);
		}
	}

	/**
	 * True when any entry's title, the text before the separator, equals the name ignoring case,
	 * so "ridge" matches "Ridge~~||~~..."; entries without a separator never match.
	 */
	private boolean hasImportNamed(String name, Set<String> imports) {
		Iterator<String> iterator = imports.iterator();
		while (iterator.hasNext()) {
			String importKey = iterator.next();
			int index = importKey.indexOf("~~||~~");
			if (index > -1) {
				if (name.equalsIgnoreCase(importKey.substring(0, index))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns false without writing when the title is already used. Otherwise it copies the stored
	 * set into a new one, adds the title, separator and full file text, and commits it.
	 */
	private boolean saveImport(String importTitle, String importData) {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		Set<String> imports = prefs.getStringSet("xml_imports", new HashSet<>());
		if (hasImportNamed(importTitle, imports)) {
			return false;
		}
		Set<String> newImports = new HashSet<>();
		newImports.addAll(imports);
		String xml_data = importTitle+"~~||~~"+importData;
		newImports.add(xml_data);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putStringSet("xml_imports", newImports);
		prefEditor.commit();
		return true;
	}

	private void showNameExistsDialog(String importData, String importType, String importTitle , List<Object> importedOverlay) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TerrainMapActivity.this);
		builder.setTitle("Name already exists for an earlier import");
		builder.setMessage("Please use a different name for this import.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showSaveImportDialog(importData, importType, importTitle, importedOverlay);
			}
		});
		builder.show();
	}

	/**
	 * The ImportedItem is set as the tag of the delete button, the content view and the row, so
	 * each click handler can find it. The delete handler passes the button's grandparent, which
	 * must be the row view, to confirmDeleteImport.
	 */
	private void addImportRow(LayoutInflater layoutInflater, ImportedItem importedItem) {
		final View row = layoutInflater.inflate(R.layout.tracks_list_row, null);
		LinearLayout content = row.findViewById(R.id.content);
		TextView title = row.findViewById(R.id.txt_name);
		ImageButton deleteButton = row.findViewById(R.id.btn_delete);
		deleteButton.setTag(importedItem);
		content.setTag(importedItem);
		row.setTag(importedItem);
		content.setBackground(
				this.getDrawable((importedItem.isSelected())
						? R.drawable.terrain_options_inner_button_background_selected
						: R.drawable.terrain_options_inner_button_background
				)
		);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDeleteImport((View) view.getParent().getParent());
			}
		});
		String importName = importedItem.getName();
		// Names longer than 27 characters show their first 27 and then "...", so a 30-character
		// name keeps 27 characters plus the dots.
		if (importName.length() > 27) {
			importName = importName.substring(0, 27)+"...";
		}
		title.setText(importName);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImportedItem importedItem = (ImportedItem) view.getTag();

				// Each tap flips the selection. A row saved just now starts selected with its
				// overlays drawn, so its first tap removes them.
				importedItem.setSelected(!importedItem.isSelected());
				view.setBackground(getDrawable(
						(importedItem.isSelected())
							? R.drawable.terrain_options_inner_button_background_selected
								: R.drawable.terrain_options_inner_button_background
				));
				if (importedItem.isSelected()) {
					progressBar.setVisibility(View.VISIBLE);
					animateOptionsPanel(false);
					// Redraws from the stored text without offering a save, and keeps the returned
					// objects so the next tap can remove them; a failed parse stores null.
					importedItem.setOverlays(importFileContents(getImportData(importedItem.getName()), false));
				} else {
					removeOverlays(importedItem.getOverlays());
					importedItem.clearOverlays();
				}
			}
		});
		tracksLayout.addView(row);
	}

	/**
	 * Click handler shared by the screen's views, choosing the action by the view's id.
	 */
	public void doAction(View view) {
		switch (view.getId()) {
			case R.id.btn_sos:
				this.animateOptionsPanel(false);
				Location location = AppPreferences.getInstance().getLastLocation();
				if (location != null) {
					progressBar.setVisibility(View.VISIBLE);
					Log.d("TerrainMapActivity", "doAction: " + location.getLatitude() + " " + location.getLongitude());
					// Zooms to 15 or 15.01 over the last stored location. The map-loaded callback
					// registered below shares one snapshot once the tiles at that view finish
					// loading. Without a stored location the press does nothing after closing the
					// panel.
					CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), sosZoomOffset + 15f);
					sosZoomOffset = (sosZoomOffset == 0) ? 0.01f : 0.0f;
					sosPending = true;
					map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						@Override
						public void onMapLoaded() {
							if (TerrainMapActivity.this.sosPending) {
								TerrainMapActivity.this.sosPending = false;
								TerrainMapActivity.this.shareMapSnapshot();
							}
						}
					});
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
				break;
			case R.id.btn_legend:
				if (!optionsAnimating) {
					// The legend slides in from up and to the right by its own size, and
					// animateView hides the legend button when it ends; tapping the image slides
					// it back out.
					this.animateView(true, legendImage, legendButton,
								legendImage.getWidth(),0,
									-legendImage.getHeight(),0, 100, false);
				}
				break;
			case R.id.img_legend:
				if (!optionsAnimating) {
					this.animateView(false, legendImage, legendButton,
							0, legendImage.getWidth(),
							0, -legendImage.getHeight(), 300, false);
				}
				break;
			case R.id.btn_options:
				if (!optionsAnimating) {
					// Refreshes the location and download texts without the peek sequence before
					// sliding the panel in.
					updateLocationUi(false);
					this.animateOptionsPanel(true);
				}
				break;
			case R.id.txt_openstreetmap:
				this.openUrl("https://www.openstreetmap.org/copyright");
				break;
			case R.id.btn_offlinemap:
				// Without a subscription the alert is shown; otherwise the same button starts a
				// download or stops the running one.
				if (!this.hasSubscription) {
					this.showSubscriptionAlert();
				} else {
					if (downloading) {
						this.stopDownload();
					} else {
						this.toggleOfflineDownload();
					}
				}
				break;
			case R.id.btn_recenter:
				this.recenterOnLocation();
				break;
			case R.id.btn_gpxtracks:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("text/xml");
				Intent chooserIntent = Intent.createChooser(intent, "Select File");
				// The picked file returns to onActivityResult with request code 3.
				this.startActivityForResult(chooserIntent, 3);
				this.animateOptionsPanel(false);
				break;
			case R.id.txt_opensnowmap:
				this.openUrl("https://www.opensnowmap.org");
				break;
			case R.id.ll_offer:
				String link = (String) view.getTag();
				Intent offerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(offerIntent);
				break;
			case R.id.btn_cancel:
				if (subscriptionDialog != null) {
					subscriptionDialog.dismiss();
					subscriptionDialog = null;
				}
				break;
			case R.id.btn_subscribe:
				if (subscriptionDialog != null) {
					subscriptionDialog.dismiss();
					Intent subscribeActivity = new Intent(this, SubscriptionActivity.class);
					startActivity(subscribeActivity);
				}
				break;
		}
	}

	/**
	 * Cancels everything queued and clears the flags, so a late completion in tileDownloadListener
	 * neither counts nor chains. tileIndex at Integer.MAX_VALUE makes downloadNextTile enqueue
	 * nothing.
	 */
	private void stopDownload() {
		DownloadManager.getInstance().cancelAll();
		downloading = false;
		tileIndex = Integer.MAX_VALUE;
		tilesLeft = 0;
		downloadProgressBar.setProgress(0);
		showDownloadReadyState();
	}

	/**
	 * The snapshot callback passes the bitmap to saveBitmapForSharing, and the Uri it returns goes
	 * to shareLocation, which also hides the spinner.
	 */
	public void shareMapSnapshot() {
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				shareLocation(saveBitmapForSharing(snapshot));
			}
		};
		map.snapshot(callback);
	}

	private void openUrl(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Slides target by pixel offsets from its laid-out place. It is made visible first so it can
	 * be seen moving, and optionsAnimating stays true until the animation ends. A show hides
	 * secondaryTarget at the end and, with chain true, then slides the options panel back out. A
	 * hide shows secondaryTarget at the start and sets target to GONE at the end.
	 */
	public void animateView(final boolean show, final View target, final View secondaryTarget, int fromX, int toX, int fromY, int toY, int duration, boolean chain) {
		optionsAnimating = true;
		target.setVisibility(View.VISIBLE);
		Animation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// While the offer panel moves or is shown, the recenter button is hidden; it
				// returns only after the panel has been hidden.
				if (target == offerLayout) {
					recenterButton.hide();
				}
				if (!show && secondaryTarget != null) {
					secondaryTarget.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (show) {
					if (secondaryTarget != null) {
						secondaryTarget.setVisibility(View.GONE);
					}
					if (chain) {
						animateView(false, optionsScroll, optionsButton, 0, -optionsScroll.getWidth(), 0, 0, 300, false);
					}
				} else {
					target.setVisibility(View.GONE);
					if (target == offerLayout) {
						recenterButton.show();
					}
				}
				optionsAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		translateAnimation.setDuration(duration);
		// With fillAfter false the view goes back to its laid-out place after the animation: its
		// final place for a show, and made GONE for a hide.
		translateAnimation.setFillAfter(false);
		target.startAnimation(translateAnimation);
	}

	/**
	 * With neither fine nor coarse location granted, it asks for fine location with request code 1
	 * and returns null; the answer arrives in onRequestPermissionsResult. Otherwise it returns the
	 * GPS provider's cached fix, or else the cached fix of the best enabled provider for coarse
	 * accuracy, or null when none is cached.
	 */
	@SuppressLint("MissingPermission")
	private Location getLastKnownLocation() {

		// Check if the Location permission has been granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Request for permission
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		} else {
			// Location permission has been granted, continue as usual.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			@SuppressLint("MissingPermission")
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
			}
			return location;
		}
		return null;
	}
}
