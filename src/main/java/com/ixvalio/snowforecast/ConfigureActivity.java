/*
 * Edits the per-spot forecast options and runs the offline download for one spot. onCreate loads
 * the ForecastSettings for the spot_id extra and mirrors them, plus the pinned-spot flag, into
 * switches. onBackPressed writes the pin to the default shared preferences, saves the settings
 * only if a switch differs, and finishes. Download is gated on the subscribed flag, which only the
 * AppPreferences callback sets. A download builds a DownloadQueue for the spot and enqueues one
 * item at a time through DownloadManager; each completion advances the progress bar and queues the
 * next item until the counter reaches zero, when the spot is marked downloaded.
 */
package com.ixvalio.snowforecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import managers.DownloadManager;
import model.BooleanCallback;
import model.DownloadItem;
import model.DownloadListener;
import model.DownloadQueue;
import model.ForecastSettings;

public class ConfigureActivity extends BaseActivity {

    private ForecastSettings settings;
    private Switch pinTopSwitch;
    private Switch alertsSwitch;
    private Switch days3Switch;
    private Switch days3to6Switch;
    private Switch days6to9Switch;
    private Switch snowingSwitch;
    private Button downloadButton;
    private ImageView downloadedImage;
    private ProgressBar downloadProgress;
    /**
     * Amount added to the bar for each completed item; it is set to 1 once a plan has items.
     */
    int progressStep;
    private String downloadLabel = "Download";
    private String cancelLabel = "Cancel";

    private DownloadQueue downloadQueue;
    /**
     * Position across both key lists: values below the tile key count pick a tile, and the rest
     * pick an overlay.
     */
    private int queueIndex = 0;
    /**
     * Items still to finish in the current plan; zero together with downloading false means idle.
     */
    int remainingCount = 0;
    boolean downloading = false;
    private long savedSpotId = -1;
    private boolean subscribed = false;

    androidx.appcompat.app.AlertDialog subscriptionDialog;

    /**
     * Setting queueIndex to Integer.MAX_VALUE and downloading to false means completions from
     * transfers already in flight only move the bar and never enqueue more.
     */
    private void cancelDownload(){
        DownloadManager.getInstance().cancelAll();
        downloading = false;
        queueIndex = Integer.MAX_VALUE;
        remainingCount = 0;
        downloadProgress.setProgress(0);
        resetDownloadButton();
    }

    /**
     * Starts a plan only when idle. Otherwise it clears the counters like cancelDownload, but
     * without cancelling transfers or resetting the button.
     */
    private void toggleDownload(){
        if( remainingCount == 0 && !downloading )
        {
            downloadProgress.setVisibility(View.VISIBLE);
            downloading = true;
            showDownloadActive();
            // With 3 tile items and 2 overlay items the count is 5, so the bar runs from 0 to 5
            // and five completions bring remainingCount to 0.
            int downloadCount = createDownloadPlan(settings.getSpot().getId());
            remainingCount = downloadCount;
            if (downloadCount > 0) {
                progressStep = 1;
            }
            downloadProgress.setMax(downloadCount);
            downloadProgress.setProgress(0);
        }
        else {
            downloading = false;
            queueIndex = Integer.MAX_VALUE;
            remainingCount = 0;
            downloadProgress.setProgress(0);
        }
    }

    /**
     * Resets queueIndex and prepares the manager before building a fresh DownloadQueue, then
     * starts the first item. The returned count covers tile and overlay items together.
     */
    private int createDownloadPlan( long spotId ){
        queueIndex = 0;
        DownloadManager.getInstance().prepare();
        downloadQueue = new DownloadQueue( 0, spotId);
        int count = downloadQueue.getTileItems().size() + downloadQueue.getOverlayItems().size();
        downloadNextItem();
        return count;
    }

    /**
     * Compares the five option switches with the stored settings. The pin switch is left out
     * because the pin is stored separately.
     */
    private boolean hasSettingsChanged()
    {
        return ( settings.isAlerts() != alertsSwitch.isChecked() ||
                settings.isDays3() != days3Switch.isChecked() ||
                settings.isDays3to6() != days3to6Switch.isChecked() ||
                settings.isDays6to9() != days6to9Switch.isChecked() ||
                settings.isSnowing() != snowingSwitch.isChecked());
    }

    private DownloadListener progressListener = new DownloadListener() {
        @Override
        public void onProgress(Float progress) {

        }

        // Each completion moves the bar by progressStep. Only while downloading does it count down
        // and enqueue the next item; the last completion marks the settings downloaded and swaps
        // the button for the downloaded image.
        @Override
        public void onComplete() {
            downloadProgress.incrementProgressBy( progressStep );
            if( downloading ) {
                remainingCount--;
                if (remainingCount == 0) {
                    downloading = false;
                    settings.setDownloaded(true);
                    downloadProgress.setProgress(0);
                    showDownloaded();
                } else {
                    downloadNextItem();
                }
            }
        }
    };

    // Enqueues the main items first, then the extra items; the index wraps to 0 when both are exhausted.
    private void downloadNextItem(){
        if( queueIndex < downloadQueue.getTileKeys().size() ) {
            DownloadItem downloadItem = downloadQueue.getTileItems().get(downloadQueue.getTileKeys().get(queueIndex));
            downloadItem.listener = progressListener;
            DownloadManager.getInstance().enqueue(downloadItem);
        }
        else {
            // With tile keys [a,b] and overlay keys [c], indexes 0 and 1 queue a and b, index 2
            // gives extraIndex 0 and queues c, and index 3 resets to 0 without queueing anything.
            int extraIndex = queueIndex - downloadQueue.getTileKeys().size();
            if( extraIndex < downloadQueue.getOverlayKeys().size() ) {
                DownloadItem extraItem = downloadQueue.getOverlayItems().get(downloadQueue.getOverlayKeys().get(extraIndex));
                extraItem.listener = progressListener;
                DownloadManager.getInstance().enqueue(extraItem);
            }
            else {
                queueIndex = 0;
                return;
            }
        }
        queueIndex++;
    }

    /**
     * Download either shows the subscription dialog or, once subscribed, starts or cancels a
     * download depending on downloading. Subscribe and Cancel act only while a subscription dialog
     * exists.
     */
    public void doAction(View view )
    {
        switch (view.getId()) {
            case R.id.btn_download:
                if (!subscribed) {
                    // show a subscription alert
                    showSubscriptionAlert();
                }else {
                    if (downloading) {
                        cancelDownload();
                    } else {
                        toggleDownload();
                    }
                }
                break;
            case R.id.btn_subscribe:
                if(subscriptionDialog != null ) {
                    subscriptionDialog.dismiss();
                    Intent intent = new Intent(this, SubscriptionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.btn_cancel:
                if(subscriptionDialog != null ) {
                    subscriptionDialog.dismiss();
                    subscriptionDialog = null;
                }
                break;
        }
    }

    /**
     * The pinned spot is a single id under SPOT_ID_KEY, with -1 meaning none. With another spot
     * pinned, switching on here replaces it; with this spot pinned, switching off removes it; with
     * none pinned, switching on stores this spot. Any other combination leaves the key alone.
     * commit writes synchronously before the screen closes.
     */
    @Override
    public void onBackPressed() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if( savedSpotId > -1 ) {
            if( savedSpotId != settings.getSpot().getId() && pinTopSwitch.isChecked() ){
                editor.putLong( AppPreferences.SPOT_ID_KEY, settings.getSpot().getId() );
            }
            else if( savedSpotId == settings.getSpot().getId() && !pinTopSwitch.isChecked() ){
                editor.remove(AppPreferences.SPOT_ID_KEY);
            }
        }
        else if( pinTopSwitch.isChecked() ){
            editor.putLong( AppPreferences.SPOT_ID_KEY, settings.getSpot().getId() );
        }
        editor.commit();

        // Settings are written only when a switch differs, so leaving without changes saves
        // nothing.
        if( hasSettingsChanged() ) {
            settings.setAlerts(alertsSwitch.isChecked());
            settings.setDays3(days3Switch.isChecked());
            settings.setDays3to6(days3to6Switch.isChecked());
            settings.setDays6to9(days6to9Switch.isChecked());
            settings.setSnowing( snowingSwitch.isChecked() );
            Log.d("ConfigureActivity", "onStop: snowing isreconfigured: " + snowingSwitch.isChecked() );
            AppPreferences.getInstance().saveSettings((settings));
        }
        Intent data = new Intent();
        setResult(4, data );

        finish();
    }

    //----------------------------------------------------------
    // ANDROID APP LIFECYCLE
    //----------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);

        downloadLabel = getString( R.string.download );
        cancelLabel = getString( R.string.cancel );

        pinTopSwitch = findViewById(R.id.sw_pintop);
        alertsSwitch = findViewById(R.id.sw_alerts);
        days3Switch = findViewById(R.id.sw_3days);
        days3to6Switch = findViewById(R.id.sw_3to6days);
        days6to9Switch = findViewById(R.id.sw_6to9days);
        snowingSwitch = findViewById(R.id.sw_snowing);
        downloadButton = findViewById(R.id.btn_download);
        downloadedImage = findViewById(R.id.img_downloaded);
        downloadProgress = findViewById( R.id.pgb_download );

        Log.d("ConfigureActivity", "onCreate: a");
        // The spot_id extra is required: without it settings stays null, and the lines below
        // dereference it.
        Bundle extras = getIntent().getExtras();
        if( extras != null ) {
            long spotId = extras.getLong( "spot_id" );
            settings = AppPreferences.getInstance().getForecastSettings( spotId );
            this.setTitle( this.getString( R.string.configure_my_resort ) );
        }

        Log.d("ConfigureActivity", "onCreate: b");
        String country = settings.getSpot().getLocation().getCountry().getName();
        String resort = settings.getSpot().getLocation().getName();
        // The header joins both names unless they match ignoring case: country A and resort B show
        // "A - B", while equal names show once.
        if( !country.equalsIgnoreCase(resort) ){
            country = country + " - " + resort;
        }
        TextView txt_country = findViewById(R.id.txt_country);
        txt_country.setText( country );

        TextView txt_spot = findViewById(R.id.txt_spot);
        txt_spot.setText( settings.getSpot().getTitle() );

        Log.d("ConfigureActivity", "onCreate: c");
        // subscribed stays false until this callback reports a result, so Download shows the
        // subscription dialog until then.
        AppPreferences.getInstance().subscriptionCallback = new BooleanCallback() {
            @Override
            public void onResult(Boolean result) {
                subscribed = result;
            }
        };

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
        // -1 is the default when no spot is pinned; the pin switch is on only when the stored id
        // is this spot's id.
        savedSpotId = sharedPreferences.getLong( AppPreferences.SPOT_ID_KEY, -1 );
        pinTopSwitch.setChecked( savedSpotId == settings.getSpot().getId() );
        downloadProgress.setVisibility(View.GONE);

        if( settings.isDownloaded() ){
            showDownloaded();
        }
        else {
            resetDownloadButton();
        }

        alertsSwitch.setChecked(settings.isAlerts());
        days3Switch.setChecked(settings.isDays3());
        days3to6Switch.setChecked(settings.isDays3to6());
        days6to9Switch.setChecked(settings.isDays6to9());
        snowingSwitch.setChecked(settings.isSnowing());
        Log.d("ConfigureActivity", "onCreate: d");
    }

    private void showDownloadActive(){
        downloadButton.setEnabled( true );
        downloadButton.setTextColor( androidx.core.content.ContextCompat.getColor(SFLApplication.getInstance(), R.color.colorSpotLight) );
        downloadButton.setText( cancelLabel );
    }

    private void showDownloaded(){
        downloadedImage.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        downloadButton.setEnabled( false );
        downloadButton.setText(downloadLabel);
        downloadProgress.setVisibility(View.GONE);
    }

    private void resetDownloadButton() {
        downloadedImage.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setEnabled( true );
        downloadButton.setText(downloadLabel);
        downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The dialog view is inflated without a parent and shown over a transparent window background.
     * The field keeps the dialog so doAction can dismiss it.
     */
    private void showSubscriptionAlert(){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.subscription_alert_view, null));
        subscriptionDialog = builder.create();
        subscriptionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        subscriptionDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.getInstance().getSyncTask().run();
        Log.d("ConfigureActivity", "onCreate: e");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
