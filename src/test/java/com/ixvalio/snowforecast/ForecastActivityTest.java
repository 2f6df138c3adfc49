/*
 * Exercises the forecast screen, and the screens it opens, against the local API server. Each test
 * registers a new user under a unique address, sets staging credentials and loads the resorts, and
 * most tests then reach the forecast page by tapping the first row of the main screen. Checks read
 * the web view's shadow for the loaded URL, extra headers, HTTP auth answers and JavaScript
 * bridges. They read the activity's shadow for started intents, result codes and permission
 * requests. The tests cover the page load and link handling, the subscribe prompt, adding a
 * resort, sharing a watermarked photo, the purchase and logout broadcasts, and the piste and
 * report pages.
 */
package com.ixvalio.snowforecast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.*;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ForecastActivityTest extends ServerTestBase {

    private static AppPreferences app() {
        return AppPreferences.getInstance();
    }

    /**
     * Takes the screen through create, start and resume with setup and returns the activity
     * itself.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * An intent for the forecast screen carrying the spot_id extra; openFrom expects the same
     * extra on the intents the forecast screen starts.
     */
    private static Intent spot(long id) {
        return new Intent(SFLApplication.getAppContext(), ForecastActivity.class).putExtra("spot_id", id);
    }

    /** A new user has Chamonix and Val d'Isere. */
    private static void registerAndLoad() throws Exception {
        // nanoTime keeps each address unique, because the server is started once in @BeforeClass
        // and keeps earlier tests' accounts.
        JSONObject body = new JSONObject("{name: Ann, password: secret1}").put("email", System.nanoTime() + "@x.org");
        SettingsOptions.saveUser(new JSONObject(app().getApiClient().execute("POST", "/api/register", body).body).getJSONObject("user"));
        // The web views answer HTTP auth with these staging credentials, so the auth checks below
        // expect stage:pw.
        app().setStagingUsername("stage");
        app().setStagingPassword("pw");
        loadResorts();
    }

    private static boolean loadResorts() {
        int[] code = {0};
        // The listener is replaced on every call, so only the newest load reports; the method
        // returns true so that it can sit inside a waitFor condition.
        app().getResortLoader().listener = result -> code[0] = result;
        app().getResortLoader().load(false);
        waitFor(() -> code[0] == 200);
        return true;
    }

    private static ForecastActivity openFromMain(MainActivity main) {
        ((ListView) main.findViewById(R.id.list_resorts)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, next.requestCode);
        shadowOf(main).clearNextStartedActivities();
        return start(ForecastActivity.class, next.intent);
    }

    private static ForecastActivity openChamonix() throws Exception {
        registerAndLoad();
        return openFromMain(start(MainActivity.class, null));
    }

    /**
     * Clicks a button on the forecast screen, checks that the started intent carries spot id 1,
     * the spot that row 0 opens, and builds the target screen from it.
     */
    private static <T extends Activity> T openFrom(ForecastActivity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(1L, next.getLongExtra("spot_id", -1));
        return start(screen, next);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * TOKEN in the expected path is replaced by the token the app holds, because each test
     * registers its own user.
     */
    private static void assertLoaded(Activity screen, String path) {
        assertEquals("http://localhost:" + server.port() + path.replace("TOKEN", app().getUserToken()),
                web(screen).getLastLoadedUrl());
    }

    /**
     * Calls the client's auth callback with a handler that records what proceed receives; if the
     * client never proceeds, the empty string is returned.
     */
    private static String auth(Activity activity, String host) {
        String[] answer = {""};
        web(activity).getWebViewClient().onReceivedHttpAuthRequest(null, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }
        }, host, null);
        return answer[0];
    }

    @Test
    public void tappedResortLoadsForecastPage() throws Exception {
        // Built before any user or resort is loaded, a forecast screen for spot 1 finishes during
        // create.
        assertTrue(Robolectric.buildActivity(ForecastActivity.class, spot(1)).create().get().isFinishing());

        ForecastActivity screen = openChamonix();
        ShadowWebView web = web(screen);
        // The URL carries the units, the token and the language, while the session key travels as
        // an X-Session-Key header.
        assertLoaded(screen, "/forecast/chamonix?units=" + SettingsOptions.getDefaultUnits() + "&app_user_token=TOKEN&lang=en");
        assertEquals(app().getSessionKey(), web.getLastAdditionalHttpHeaders().get("X-Session-Key"));
        // The first analytics event logged is the content view, and its item_id is the spot id 1.
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.getInstance(screen).getLoggedEvents().get(0);
        assertEquals("sf_content_view/1", event.name + "/" + event.params.getString("item_id"));
        // Host matching ignores case: LOCALHOST gets the staging credentials and another host gets
        // nothing.
        assertEquals("stage:pw", auth(screen, "LOCALHOST"));
        assertEquals("", auth(screen, "other.example"));

        // A link with external=no stays in the web view; external=TRUE is taken out of it and
        // opened by an ACTION_VIEW intent, so the value's case does not matter.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(null, "http://a/?external=no"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(null, "http://a/?external=TRUE"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // The back press sets result code 5, the same number as the request code the main screen
        // used.
        screen.onBackPressed();
        assertEquals(5, shadowOf(screen).getResultCode());
    }

    @Test
    public void pageSubscribeCallbackShowsPrompt() throws Exception {
        ForecastActivity screen = openChamonix();
        // The page calls into the app through the object registered under the name Android.
        ForecastActivity.JavascriptBridge page = (ForecastActivity.JavascriptBridge) web(screen).getJavascriptInterface("Android");
        // The prompt is raised twice, closed once by cancel and once by subscribe; cancel must
        // start nothing, because the next started activity after the loop has to be the
        // subscription screen.
        for (int button : new int[]{R.id.btn_cancel, R.id.btn_subscribe}) {
            page.callbackHandler("subscribe");
            // The looper is drained before reading the latest dialog, so a prompt that was posted
            // has time to appear.
            waitFor(() -> true);
            Dialog prompt = ShadowDialog.getLatestDialog();
            prompt.findViewById(button).performClick();
            assertFalse(prompt.isShowing());
        }
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addToMyResortsSavesItAndHidesTheItem() throws Exception {
        registerAndLoad();
        // Spot 3 is not among the new user's two resorts, so its forecast screen offers to add it.
        ForecastActivity screen = start(ForecastActivity.class, spot(3));
        RoboMenu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        // Selecting item 1 adds the resort; afterwards onCreateOptionsMenu returns false, so the
        // menu is no longer offered.
        screen.onOptionsItemSelected(menu.findItem(1));
        assertEquals("Tignes added to my resorts", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.onCreateOptionsMenu(new RoboMenu(screen)));

        // Resorts are reloaded until spot 3's settings exist, and after that the main list shows
        // three resorts.
        waitFor(() -> loadResorts() && app().getForecastSettings(3) != null);
        assertEquals(3, ((ListView) start(MainActivity.class, null).findViewById(R.id.list_resorts)).getCount());
    }

    @Test
    public void photoSharesTurnedWatermarkedCopy() throws Exception {
        // As on a device; FileProvider caches its roots statically.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // External storage is rooted at the parent of the public pictures directory, so the
        // pictures folder lies inside it.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Clearing the cached roots makes FileProvider resolve paths against the storage root set
        // above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ForecastActivity screen = openChamonix();
        // The refresh finishes in the background, so the test waits for the alps region to be
        // known before it takes a photo.
        app().refreshData();
        waitFor(() -> app().getRegionManager().getRegion("alps") != null);

        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // The camera button first asks for write access to storage, and a denial shows the
        // grant-permission toast.
        screen.findViewById(R.id.cameraLayout).performClick();
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        screen.onRequestPermissionsResult(1007, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.grant_storage_permissions), ShadowToast.getTextOfLatestToast());

        // A camera activity that can resolve the capture intent is registered, and the permission
        // is granted before the granted result is delivered.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(1007, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // The capture is started for a result with an output URI; its path, with /pictures/
        // replaced by the app's folder, gives the file the test writes as the camera would.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File original = new File(pictures, output.getPath().replace("/pictures/", "Snow Forecast/"));
        original.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(original)) {
            // The image is 300 by 150 and tagged as rotated 90 degrees, so the shared copy is
            // expected upright at 150 by 300.
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(original.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // Returning RESULT_OK makes the screen share through a chooser, and the stream URI of the
        // wrapped intent names the shared copy.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Intent chooser = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file sits next to the original, with shared in place of original in its name.
        assertEquals(original.getName().replace("original", "shared"), uri.getLastPathSegment());
        Bitmap shared = BitmapFactory.decodeFile(original.getParent() + "/" + uri.getLastPathSegment());
        assertEquals("150x300", shared.getWidth() + "x" + shared.getHeight());
        int band = shared.getPixel(75, 250); // colorSpotLight caption band
        // The pixel at x 75 and y 250, near the bottom of the 300-high image, must be strongly red
        // and weakly green.
        assertTrue(Color.red(band) > 150 && Color.green(band) < 60);
    }

    @Test
    public void logoutClosesAndPurchaseReloads() throws Exception {
        registerAndLoad();
        MainActivity main = start(MainActivity.class, null);
        ForecastActivity screen = openFromMain(main);
        Intent purchased = new Intent("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION");
        // A local broadcast with the action subscriptionPurchased must make the open forecast page
        // reload exactly once.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(purchased.putExtra("action", "subscriptionPurchased"));
        waitFor(() -> web(screen).getReloadInvocations() == 1);

        // Logging out from the main screen must also finish the forecast screen that was opened
        // from it.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        waitFor(screen::isFinishing);
    }

    @Test
    public void reportAndPisteButtonsOpenSpotPages() throws Exception {
        // Imperial units are set before any screen is built, so every page URL carries
        // units=imperial.
        PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext()).edit()
                .putString(AppPreferences.KEY_UNITS, "imperial").commit();
        ForecastActivity screen = openChamonix();
        // The piste page path uses the spot's short name while the report page path uses a longer
        // one, and both carry the units and the token.
        PisteActivity piste = openFrom(screen, R.id.pisteMapLayout, PisteActivity.class);
        assertLoaded(piste, "/piste/chamonix?units=imperial&app_user_token=TOKEN");
        assertEquals("stage:pw", auth(piste, "LOCALHOST"));

        EyeballActivity eyeball = openFrom(screen, R.id.submitLayout, EyeballActivity.class);
        assertLoaded(eyeball, "/eyeball/chamonix-mont-blanc?units=imperial&app_user_token=TOKEN");
        // A lowercase host gets the same credentials.
        assertEquals("stage:pw", auth(eyeball, "localhost"));
        ((EyeballActivity.JsBridge) web(eyeball).getJavascriptInterface("Android")).callbackHandler("eyeball_report_submitted");
        assertTrue(eyeball.isFinishing());
    }
}
