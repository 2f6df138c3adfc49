/*
 * Shows a resort's forecast page in a WebView and lets the user capture, watermark and share a
 * photo of the resort. onCreate looks up the spot from the "spot_id" extra, builds the forecast
 * URL from units, user token and language, and wires up a WebView client and a JavaScript bridge;
 * onResume then loads that URL with a session header. A photo goes from the camera intent through
 * onActivityResult, an orientation fix and a watermark into a JPEG file and then a share chooser,
 * with originalFile and timestamp carrying state between the steps. A local broadcast receiver
 * finishes the screen on logout and reloads the page after a purchase, and the page can open the
 * subscription alert through the bridge.
 */
package com.ixvalio.snowforecast;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import listeners.MessageCallback;
import model.Spot;
import types.NotificationAction;

public class ForecastActivity extends BaseActivity {

    private static String TAG = "ForecastActivity";

    /**
     * Two-letter language code sent as the lang query parameter; loadPreferences overwrites this
     * default before each query is built.
     */
    private String language = "en";

    /**
     * Looked up from spotId in onCreate; stays null when the activity starts without extras, and
     * the camera action and the favourite menu item then do nothing.
     */
    private Spot resort;
    private long spotId;

    /**
     * Camera output file, set in dispatchCameraIntent and read back in loadOrientedBitmap once the
     * camera returns.
     */
    private File originalFile;
    private String imageUri;
    /**
     * Read by createImageFile, so the original and the watermarked copy of one capture carry the
     * same stamp in their names.
     */
    private String timestamp;

    private SettingsOptions.Units units = SettingsOptions.Units.metric;

    private WebView webView;

    /**
     * Extra request headers passed to every loadUrl call; onCreate fills in the session key.
     */
    private Map<String, String>headers = new HashMap<>();

    /**
     * Empty until onCreate builds it; also decides which host receives the HTTP auth credentials.
     */
    private String forecastUrl = "";
    /**
     * Subscription alert currently shown, or null; the subscribe and cancel buttons act only while
     * it is set.
     */
    AlertDialog alertDialog;

    private FirebaseAnalytics analytics;

    //region Receivers
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: "+ intent.getAction());
            // The "action" extra must be the exact name of a NotificationAction constant, because
            // valueOf matches names only and throws IllegalArgumentException on any other string.
            if ("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION".equals(intent.getAction())) {
                String actionStr = intent.getStringExtra("action");
                if (!actionStr.isEmpty()) {
                    switch (NotificationAction.valueOf(actionStr)) {
                        case logout:
                            finish();
                            break;
                        case subscriptionPurchased:
                            // Reloads so the page reflects the new subscription state.
                            webView.reload();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    //endregion

    private File createImageFile(String filePrefix) {
        // Gives names such as SFL_original_<urlName>_<timestamp>.jpg; the caller must set
        // timestamp first, and sharing that timestamp lets the shared copy pair up with its
        // original.
        String imageFileName = filePrefix + resort.getUrlName() + "_" + timestamp + ".jpg";
        // Files go into a "Snow Forecast" folder under the public Pictures directory, which is
        // created on first use.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snow Forecast");
        if (!storageDir.exists())
            storageDir.mkdir();
        return new File(storageDir, imageFileName);
    }

    private void dispatchCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the file where the photo should go
            timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File photoFile = createImageFile("SFL_original_");
            // Continue only if the File was successfully created
            if (photoFile != null) {
                originalFile = photoFile;
                // imageUri keeps a file: form of the path, while the camera gets photoURI below.
                imageUri = "file:" + photoFile.getAbsolutePath();
                Uri photoURI = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                        FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile) :
                        Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 9154 is matched in onActivityResult, which then runs the share
                // pipeline on the file written here.
                startActivityForResult(takePictureIntent, 9154);
            }
        }
    }


    /**
     * Produces e.g. "?units=metric&app_user_token=<token>&lang=en"; preferences are reloaded first
     * so the query follows the current settings rather than the field defaults.
     */
    private String buildForecastQuery() {

        loadPreferences();
        String query = "?units=" + units.name()
                + "&" + "app_user_token=" + AppPreferences.getInstance().getUserToken()
                + "&" + "lang=" + language;

        return query;
    }

    private Bitmap loadOrientedBitmap() {

        String photoPath = originalFile.getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        // Calculate inSampleSize
        int scaleFactor = 1, w = options.outWidth, h = options.outHeight;
        // Downscales only when both sides exceed 1000 px: a 4000×3000 photo gives min(4, 3) = 3,
        // which the decoder rounds down to the power of two 2; a 3000×800 photo stays at 1.
        if (w > 1000 && h > 1000) {
            scaleFactor = Math.min(w / 1000, h / 1000);
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);

        // Check orientation of camera
        ExifInterface ei;
        try {
            int rotate = 0;
            ei = new ExifInterface(photoPath);
            String sOrient = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            Log.d(TAG, "ORIENT: " + sOrient);

            // A missing orientation tag counts as normal, meaning no rotation.
            int orient = sOrient != null ? Integer.parseInt(sOrient) : ExifInterface.ORIENTATION_NORMAL;

            // Only the three pure rotations map to degrees; any other orientation value, mirrored
            // ones included, leaves rotate at 0.
            switch (orient) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
            }

            //rotate bitmap
            Matrix matrix = new Matrix();
            // Rotates about the bitmap centre; createBitmap with filtering applies the matrix, and
            // width and height swap for 90 and 270.
            matrix.setRotate(rotate, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

        } catch (IOException e) {
            // If the EXIF data cannot be read, the decoded bitmap is returned unrotated.
            Log.d(TAG, e.getMessage());
        }
        return bitmap;
    }

    private Bitmap addWatermark(Bitmap source) {
        // Draws onto a new mutable bitmap of the same size and config, leaving the source
        // untouched.
        Bitmap watermarked = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        Canvas c = new Canvas(watermarked);
        Matrix m = new Matrix();
        c.drawBitmap(source, m, null);

        Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 62 of 255 keeps the logo faint.
        logoPaint.setAlpha(62);
        Bitmap overlayLogo = BitmapFactory.decodeResource(getResources(), R.drawable.embossed_logo);
        float ratio = (float) overlayLogo.getWidth()/overlayLogo.getHeight();
        // The logo is a third of the image width, keeps its aspect ratio and sits 50 px in from
        // the top-right corner: on a 1200 px wide image a 2:1 logo becomes 400×200 at x = 1200 -
        // 400 - 50 = 750, y = 50.
        int logoWidth = c.getWidth()/3;
        int logoHeight = Math.round(logoWidth/ratio);
        float logoX = c.getWidth() - logoWidth - 50;
        float logoY = 50;
        c.drawBitmap(Bitmap.createScaledBitmap(overlayLogo, logoWidth, logoHeight, true), logoX, logoY, logoPaint);


        Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bandPaint.setColor(ContextCompat.getColor(this, R.color.colorSpotLight));
        bandPaint.setAlpha(130);
        bandPaint.setStyle(Paint.Style.FILL);
        String watermarkText = resort.getName() + " - " + resort.getRegion().getName()
                + ", " + SettingsOptions.formatDate(new Date(), true);


        // Text size is 11 dp converted to pixels with the display density, so it follows the
        // screen rather than the photo's size.
        float scale = getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize((int) (11 * scale));
        textPaint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
        textPaint.setAlpha(200);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);
        // Band height is the measured text height plus 35 px of padding.
        int height = textBounds.height() + 35;

        // The band spans the full width and ends 40 px above the bottom edge; with a 30 px text
        // height it covers height - 105 to height - 40.
        Rect r = new Rect(0, c.getHeight() - height - 40, c.getWidth(), c.getHeight() - 40);

        c.drawRect(r, bandPaint);
        // Text starts 40 px from the left with its baseline at height - 55, inside the band drawn
        // above.
        c.drawText(watermarkText, 22 + 18, c.getHeight() - 65 + 10, textPaint);

        return watermarked;
    }

    private void shareCapturedPhoto() {
        // Called from onActivityResult on the main thread; each step feeds the next one.
        Bitmap bitmap = loadOrientedBitmap();
        Bitmap wm = addWatermark(bitmap);

        File shareImage = saveSharedBitmap(wm);
        if (shareImage == null) {
            // Writing failed, e.g. with the storage full: there is nothing to share.
            return;
        }

        // A content URI through the app's FileProvider authority lets the receiving app read the
        // file.
        Uri photoURI = FileProvider.getUriForFile(
                this, getApplicationContext().getPackageName() + ".fileprovider", shareImage);

        shareImage(photoURI);
    }

    //region Subscribe Alert
    private void showSubscriptionsAlert() {

        Log.d(TAG, "Purchases showSubscriptionsAlert: ");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflaterAlert = getLayoutInflater();
        View alertView = inflaterAlert.inflate(R.layout.subscription_alert_view, null);
        dialogBuilder.setView(alertView);
        // Kept in alertDialog so doAction can dismiss it from the layout's buttons.
        alertDialog = dialogBuilder.create();
        // A transparent window background lets only the inflated layout's own drawing show.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

    }


    //endregion

    private class ForecastWebViewClient extends WebViewClient {

        /**
         * Empty override: resource loads need no handling.
         */
        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // Staging credentials go only to the host of the forecast URL; any other host gets the
            // default WebViewClient handling.
            String forecastHost = Uri.parse(forecastUrl).getHost();
            if (forecastHost != null && forecastHost.equalsIgnoreCase(host)) {
                handler.proceed(AppPreferences.getInstance().getStagingUsername(), AppPreferences.getInstance().getStagingPassword());
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links marked with external=true open outside the app
            String external = Uri.parse(url).getQueryParameter("external");
            Log.d(TAG, "shouldOverrideUrlLoading: "+external);
            // Matches case-insensitively, so external=TRUE also counts; returning false lets the
            // WebView load the link itself.
            boolean openExternal = external != null && external.equalsIgnoreCase("true");
            Log.d(TAG, "shouldOverrideUrlLoading: "+openExternal);
            if (!openExternal)
                return false;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

            // Returning true after starting the ACTION_VIEW intent stops the WebView from also
            // loading the URL.
            return true;

        }

        /**
         * The three overrides below only pass through to the default behaviour.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    private void loadPreferences() {

        // Reads the default shared preferences through the application instance, so the values
        // match those other screens read.
        Context context = SFLApplication.getInstance();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String units = preferences.getString(AppPreferences.KEY_UNITS, SettingsOptions.getDefaultUnits().name());
        // The stored name must match a Units constant exactly; valueOf throws
        // IllegalArgumentException otherwise.
        this.units = SettingsOptions.Units.valueOf(units);

        String languageCode = preferences.getString(AppPreferences.KEY_LANGUAGE, "en");
        // Passing the code through Locale normalises it, for example to lower case, before it is
        // sent as lang.
        Locale locale = new Locale(languageCode);

        language = locale.getLanguage();

    }

    /**
     * Click handler that switches on the view id: the map, piste and submit views open their
     * screen with the spot id, the camera view starts capture, and the two alert buttons close the
     * subscription alert.
     */
    public void doAction(View view) {

        Intent intent;
        Bundle msgBundle = new Bundle();
        switch (view.getId()) {
            case (R.id.terrainMapLayout):
                intent = new Intent(this, TerrainMapActivity.class);
                msgBundle.putLong("spot_id", spotId);
                intent.putExtras(msgBundle);
                startActivity(intent);
                break;
            case (R.id.weatherMapLayout):
                intent = new Intent(this, WeatherMapActivity.class);
                msgBundle.putLong("spot_id", spotId);
                intent.putExtras(msgBundle);
                startActivity(intent);
                break;
            case (R.id.pisteMapLayout):
                intent = new Intent(this, PisteActivity.class);
                msgBundle.putLong("spot_id", spotId);
                intent.putExtras(msgBundle);
                startActivity(intent);
                break;
            case (R.id.cameraLayout):
                // Capture needs resort for the file name and the watermark, so it is skipped when
                // no spot is loaded.
                if (resort != null) {
                    checkPermissionAndCapture();
                }
                break;
            case (R.id.submitLayout):
                intent = new Intent(this, EyeballActivity.class);
                msgBundle.putLong("spot_id", spotId);
                intent.putExtras(msgBundle);
                startActivity(intent);
                break;
            case (R.id.btn_subscribe):
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    // Dismisses the alert before opening the subscription screen; unlike cancel,
                    // this branch leaves alertDialog set.
                    startActivity(new Intent(this, SubscriptionActivity.class));
                }
                break;
            case (R.id.btn_cancel):
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                break;
        }

    }

    private void checkPermissionAndCapture() {

        // WRITE_EXTERNAL_STORAGE is checked because the photo is written to the public Pictures
        // folder.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            dispatchCameraIntent();

        } else {

            // Request code 1007 leads back to onRequestPermissionsResult, which retries this
            // method once permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1007);
        }
    }

    public File saveSharedBitmap(Bitmap bitmap) {

        // Uses the same timestamp as the capture, with SFL_shared_ in place of SFL_original_.
        File file = createImageFile("SFL_shared_");

        try {
            // createNewFile returns false when the file already exists; the stream below
            // overwrites it either way.
            file.createNewFile();

            //Out put stream, closed also when writing fails
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                //write the byte in file
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);

                fileOutputStream.flush();
            }

            // Returned only when compress and flush ran without an IOException.
            return file;

        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }

        return null;
    }


    public void shareImage(Uri uri) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Any image type, so the chooser lists every app that accepts images.
        shareIntent.setType("image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            final String chooserTitle = "Share resort pic with ...";

            // A chooser shows the app list every time instead of a saved default.
            startActivity(Intent.createChooser(
                    shareIntent, chooserTitle));

        } catch (ActivityNotFoundException e) {
            // Thrown when no app can take the share; the error is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled capture does not return RESULT_OK, so nothing is decoded then.
        if (requestCode == 9154 && resultCode == RESULT_OK) {
            shareCapturedPhoto();
        }
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Back returns result code 5 with an empty intent to whichever activity started this one.
        setResult(5, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast);


        webView = findViewById(R.id.webview);
        // Registered with LocalBroadcastManager, so only broadcasts sent through that same manager
        // inside this app arrive; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).registerReceiver(notificationReceiver,
                new IntentFilter("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION"));

        // Appends an app marker to the default user agent; it is applied to the WebView only when
        // a spot is loaded below.
        String newUA = webView.getSettings().getUserAgentString() + " Snow-forecast/(-1)";



        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Check if Spots are loaded
        if (AppPreferences.getInstance().getSpotStore().getSpots().size() == 0) {
            // Without loaded spots the id cannot be resolved, so the screen closes at once.
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when the key is missing.
            spotId = extras.getLong("spot_id");

            resort = AppPreferences.getInstance().getSpotStore().getSpot(spotId) ;

            setTitle(resort.getName().toUpperCase());

            // Only builds the URL; onResume performs the actual load.
            forecastUrl = SettingsOptions.buildUrl(R.string.forecast_url, resort.getUrlName(), buildForecastQuery());
            if (BuildConfig.DEBUG)
                Log.d(TAG, forecastUrl);

            Log.d(TAG, "onCreate: "+resort.getId());

            // JavaScript must be on for the page and for the Android bridge below.
            webView.getSettings().setJavaScriptEnabled(true);
            // Wide viewport together with overview mode fits the page width to the screen.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setUserAgentString(newUA);

            webView.setWebViewClient(new ForecastWebViewClient());
            // The session key header is sent with each load issued from onResume.
            headers.put("X-Session-Key", AppPreferences.getInstance().getSessionKey());
            Log.d(TAG, "MyWebViewClient: ");

            JavascriptBridge jsBridge = new JavascriptBridge(this);
            jsBridge.callback = new MessageCallback() {
                @Override
                public void onMessage(String message) {
                    // Only the message "subscribe" does anything; other strings are ignored.
                    if (message.equalsIgnoreCase("subscribe")) {
                        // Bridge calls arrive on a WebView background thread, so the dialog is
                        // posted to the main looper before it is shown.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                showSubscriptionsAlert();

                            }


                        });

                    }


                }
            };
            // Exposed to page scripts as window.Android, so the page calls
            // Android.callbackHandler(message).
            webView.addJavascriptInterface(jsBridge, "Android");


        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item appears only for a loaded spot that is not yet a favourite; returning false
        // shows no menu.
        if (resort != null && !resort.isFavorite()) {
            // Item id 1 is matched in onOptionsItemSelected.
            MenuItem menuItem = menu.add(Menu.NONE, 1, 100, getString(R.string.add_to_my_resorts));
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            if (!resort.isFavorite()) {
                resort.setFavorite(true);
                AppPreferences.getInstance().saveSpot(resort);
            }
            // Rebuilds the menu, so the add item disappears once the spot is a favourite.
            this.invalidateOptionsMenu();

            Toast.makeText(this, resort.getName() + " " + getString(resort.isFavorite()?R.string.ad_to_my_resorts:R.string.removed_from_my_resorts), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1007) {

            // Empty grantResults means the request was interrupted, and that is handled like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Rechecks instead of launching directly, so all capture starts go through one
                // path.
                checkPermissionAndCapture();

            } else {
                // Permission was denied. Explain to the user that the storage is needed
                Toast.makeText(this, getString(R.string.grant_storage_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads on every resume, so returning from the subscription or map screens refreshes the
        // page with the current headers.
        webView.loadUrl(forecastUrl, headers);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(resort.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, resort.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "forecast");
        // Logs one view event per resume with the spot id, the name and the forecast content type.
        analytics.logEvent("sf_content_view", bundle);

    }

    /**
     * Object handed to addJavascriptInterface; page scripts can call only its methods annotated
     * with JavascriptInterface.
     */
    public class JavascriptBridge {
        Context context;
        /**
         * Must be set before the page calls callbackHandler; onCreate assigns it right after
         * construction.
         */
        public MessageCallback callback;

        JavascriptBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void callbackHandler(String data) {

            // Forwards the raw string unchanged to the activity's callback.
            callback.onMessage(data);
        }
    }

}
