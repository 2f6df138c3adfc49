/*
 * Runs a forecast map screen: a tile base map, clustered spot markers, and one forecast image per
 * frame drawn as a ground overlay over the chosen region. onCreate wires the views and picks a
 * starting region, and getMapAsync leads to onMapReady, which sets up the map and, after the map
 * view's first layout, calls onMapLayoutReady to reselect the region and turn on a layer. Layer
 * buttons go through doAction, selectLayer and applyLayerChange into updateForecast, and seek bar
 * moves go through onFrameSelected into updateForecast; each draws the current frame, or else
 * shows a loader or the subscribe panel. Region loads call back through regionListener to redraw.
 * selectedLayer, region, forecastOffset, lastFrameIndex, groundOverlay and the map's gesture
 * switch are shared by these paths, and the loader, the region menu and the subscribe panel each
 * turn gestures off or back on.
 */
package com.ixvalio.snowforecast;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.ixvalio.snowforecast.SettingsOptions.Units;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import clustering.SpotClusterManager;

import model.BooleanCallback;
import model.DownloadItem;
import model.ForecastSettings;
import model.Spot;
import models.ForecastFrame;
import models.Region;
import models.RegionListener;
import models.SpotGroup;

import types.Layer;
import types.TileSource;

/**
 * Implements ComponentCallbacks2 so that onTrimMemory can save the selected region when the system
 * asks the app to free memory.
 */
public class WeatherMapActivity extends BaseActivity implements
        OnMapReadyCallback, ComponentCallbacks2 {

    private FusedLocationProviderClient locationClient;
    private GoogleMap map;
    private View mapView;

    /**
     * Spot whose id came in the launching intent; it gets the selected marker, and the info window
     * adapter falls back to it for a marker that has no tag.
     */
    private Spot spot;
    /**
     * When non-null, the first camera position centres on this spot and location permission is not
     * requested in onMapReady.
     */
    private Spot pendingSpot;

    /**
     * True while slideView runs; slideControls, slideLegend and cluster item clicks do nothing
     * while it is set.
     */
    private boolean animating = false;

    private TileOverlay tileOverlay;
    /**
     * Overlay showing the current forecast frame; showOverlay treats null as "nothing drawn yet"
     * and recenters the camera.
     */
    private GroundOverlay groundOverlay;

    private FirebaseAnalytics analytics;

    private ImageView legendImage;
    private ImageButton keyButton;
    private LinearLayout controllerBar, toolbar, legendBar, subscribeBar, loaderBar;
    private TextView speedText;
    private TextView regionText;
    private TextView legendText;
    private TextView loaderText;
    private SeekBar dateSeekBar;

    private LinearLayout regionMenu;
    private TextView regionMenuHeader;

    /**
     * Non-null only while playback runs; stopAnimation cancels it and sets it back to null.
     */
    private Timer animationTimer;
    /**
     * Playback speed from 1 to 5; the timer period is 1000 / speedFactor milliseconds.
     */
    int speedFactor = 1;

    private Units units;

    private SpotClusterManager clusterManager;

    private Marker marker;

    /**
     * Layer.none means no forecast is shown: map taps open the region menu, and region outlines
     * are drawn instead.
     */
    private Layer selectedLayer = Layer.none;
    private Float overlayOpacity = 0.5f;

    /**
     * forecastOffset is the seek bar position; lastFrameIndex is the frame last drawn, and setting
     * it to -1 forces the next updateForecast to redraw, because progress is never negative.
     */
    private int forecastOffset = 0;
    private int lastFrameIndex = 0;

    private boolean newSpotOpened = false;
    /**
     * Set when a loader was requested while the camera was still moving; onCameraIdle's
     * showLoader(false) shows it once the camera stops.
     */
    private boolean loaderVisible = false;

    /**
     * Drawable name that updateLegend looks up, built in selectLayer from the layer's legend
     * prefix plus the stored units name.
     */
    private String legendName = "legend";

    private Region region;
    /**
     * Created in onCreate and attached to each region before it loads, so that finished layer
     * downloads can trigger a redraw.
     */
    private RegionListener regionListener;
    /**
     * Updated by the subscription callback set in onCreate; while false, frames past the free
     * limit are dimmed behind the subscribe panel.
     */
    Boolean subscribed = false;

    /**
     * Looks the key up in the shared region manager; a key with no region leaves the current
     * region unchanged.
     */
    private void selectRegion(String regionName) {

        Region region = AppPreferences.getInstance().getRegionManager().getRegion(regionName);
        if (region != null) {

            region.listener = regionListener;
            setRegion(region);

        }
    }

    /**
     * Picks the region nearest to the point; a null result leaves the current region in place,
     * because setRegion ignores null.
     */
    private void selectRegionAt(LatLng latLng) {

        Region region = AppPreferences.getInstance().getRegionManager().getNearestRegion(latLng);

        setRegion(region);
    }

    /**
     * Attaches the listener before load() so that load results can reach the activity. Unlike
     * selectRegionById, it neither saves the choice nor redraws.
     */
    private void setRegion(Region region) {

        if(region != null) {
            region.listener = regionListener;
            region.load();
            this.region = region;
        }
    }

    /**
     * Does nothing until both a layer and a region are set. It redraws only when the frame index
     * changed or forceRefresh is set; recenter is passed through to showOverlay.
     */
    private void updateForecast(boolean forceRefresh, boolean recenter) {

        if ((selectedLayer != Layer.none)&&(region != null)) {

            regionText.setText(getString(R.string.region) + ": " + region.getName().toUpperCase());

            if ( (lastFrameIndex != forecastOffset) || forceRefresh) {
                lastFrameIndex = forecastOffset;

                boolean showSubscribePopup = false;


                if(!subscribed) {
                    // Free frames are 0–2 for accumulation and 0–11 for other layers. For example,
                    // accum at offset 3 shows the subscribe panel, while snow at offset 3 does not
                    // until offset 12.
                    if ((forecastOffset > 2 && selectedLayer == Layer.accum) || (forecastOffset > 11 && selectedLayer != Layer.accum)) {
                        showSubscribePopup = true;
                        showSubscribe();
                    } else {
                        hideSubscribe();
                    }
                }
                else {
                    hideSubscribe();
                }


                // Frames are keyed by the layer's key and indexed by frame number; a null entry
                // means that frame has not loaded yet.
                ForecastFrame f = region.getFrames().get(selectedLayer.getKey())[lastFrameIndex];
                if(f != null) {
                    hideLoader();
                    legendText.setText(f.getLabel());
                    // A ground overlay's transparency runs from 0 (opaque) to 1 (invisible), so a
                    // locked frame is drawn at 0.9 and shows only faintly behind the subscribe
                    // panel.
                    if (showSubscribePopup) {
                        showOverlay(BitmapDescriptorFactory.fromBitmap(f.getImage()), region.getBounds(), recenter, 0.9f);
                    }
                    else {
                        showOverlay(BitmapDescriptorFactory.fromBitmap(f.getImage()), region.getBounds(), recenter, 0.0f);
                    }

                }
                else {
                    legendText.setText(selectedLayer.getTitle());

                    if(showSubscribePopup){
                        hideLoader();
                        // A locked frame that hasn't loaded gets a blank tile at 0.6 instead of
                        // the loader, since the user can't view it anyway.
                        showOverlay(BitmapDescriptorFactory.fromResource(R.drawable.blank_tile), region.getBounds(), recenter, 0.6f);
                    }
                    else {

                        // Playback stops so the timer doesn't keep stepping through missing
                        // frames; when the layer arrives, regionListener redraws with
                        // forceRefresh.
                        stopAnimation();

                        clearGroundOverlay();
                        // an unchanged camera position means the region is already in view, so the loader is shown right away
                        CameraPosition cp = map.getCameraPosition();
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(region.getBounds(), 4));

                        if (map.getCameraPosition().equals(cp)) {
                            showLoader(true);
                        } else {
                            // The camera is still moving, so the loader is left pending;
                            // onCameraIdle shows it once the region's screen rectangle is final,
                            // because showLoader sizes the loader from that rectangle.
                            loaderVisible = true;
                        }
                    }
                }
            }
        }
    }

   /**
    * Toggles the menu of regions under the tapped point, leaving out the current one. If the only
    * region there is the current one, nothing opens. With no region chosen yet, all of them show.
    */
   private void showRegionMenu(LatLng latLng) {

        if(regionMenu.getVisibility()==View.VISIBLE){

            hideRegionMenu();

        } else {

            ArrayList<Region> regions = AppPreferences.getInstance().getRegionManager().getRegionsAt(latLng);
            String current = region == null ? "" : region.getName();

            if (regions.size() > 0) {

                if (regions.size() == 1) {
                    if (regions.get(0).getName().equalsIgnoreCase(current)) {
                        return;
                    }
                }

                // Map gestures stay off while the menu is open; hideRegionMenu turns them back on.
                if (map != null) {
                    if (map.getUiSettings() != null) {
                        map.getUiSettings().setAllGesturesEnabled(false);
                    }
                }

                regionMenuHeader.setText(getString(R.string.current) + ": " + current.toUpperCase());

                int count = regionMenu.getChildCount();
                // Child 0 is the header, so only the rows from the previous opening are removed.
                regionMenu.removeViews(1, count - 1);

                for (int i = 0; i < regions.size(); i++) {

                    Region r = regions.get(i);

                    if (!r.getName().equalsIgnoreCase(current)) {

                        View menuItem = LayoutInflater.from(this).inflate(R.layout.menu_row, null);

                        TextView text = menuItem.findViewById(R.id.txt_menu_item);
                        // Ids 10000 + i and 20000 + i keep rows distinct; i counts every region,
                        // so skipping the current one leaves a gap in the numbering.
                        text.setId(10000 + i);
                        text.setText(r.getName());

                        menuItem.setId(20000 + i);
                        // The tag carries the region id, which the click handler passes to
                        // selectRegionById.
                        menuItem.setTag(r.getId());
                        menuItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                hideRegionMenu();
                                selectRegionById((String) view.getTag());

                            }
                        });
                        regionMenu.addView(menuItem);
                    }

                }

                // The menu opens at the tapped screen point and is pulled back inside rl_main and
                // above the toolbar with a 15 px margin. For example, with a width of 1080, a menu
                // width of 400 and a tap at x 900, 900 + 400 > 1080, so x becomes 665.
                Point pt = map.getProjection().toScreenLocation(latLng);
                regionMenu.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int w = regionMenu.getMeasuredWidth();
                int h = regionMenu.getMeasuredHeight();
                View view = findViewById(R.id.rl_main);

                int x = pt.x;
                if (x + w > view.getWidth()) {
                    x = view.getWidth() - w - 15;
                }
                int y = pt.y;
                if (y + h > view.getHeight() - toolbar.getHeight()) {
                    y = view.getHeight() - h - 15 - toolbar.getHeight();
                }
                regionMenu.setTranslationX(x);
                regionMenu.setTranslationY(y);
                regionMenu.setBackground(ContextCompat.getDrawable(this, R.drawable.weathermap_menu_background));

                regionMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unlike setRegion, this also saves the choice and redraws. With no layer, it just frames the
     * region with the camera; otherwise it calls updateForecast with recenter set, and the -1
     * index makes that call redraw whatever the seek bar shows.
     */
    private void selectRegionById(String id) {

        Region region = AppPreferences.getInstance().getRegionManager().getRegion(id);
        if(region!=null) {

            region.listener = regionListener;

            this.region = region;
            persistRegionSelection();

            lastFrameIndex = -1; //force reload
            region.load();
            if (selectedLayer == Layer.none) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(region.getBounds(), 4));
            } else {
                updateForecast(false, true);
            }
        }
    }
    /**
     * Called on each region pick and from onTrimMemory, so the chosen region is there for the next
     * session.
     */
    private void persistRegionSelection() {
        if(region!=null) {

            AppPreferences.getInstance().getRegionManager().setSelectedRegionIds(new ArrayList<>(Arrays.asList(region.getId()))); //preserve the currently selected region
        }
        else{
            AppPreferences.getInstance().getRegionManager().setSelectedRegionIds(null); //wipe for next session
        }
    }

    /**
     * Takes the overlay off the map but keeps the reference, so the next showOverlay calls remove
     * on it again and does not force a recenter; clearOverlay sets the reference to null instead.
     */
    private void clearGroundOverlay() {
        if(groundOverlay != null) {
            groundOverlay.remove();
        }
    }

    /**
     * Also drops the layer selection, resets the toolbar and hides the loader through resetLayer.
     */
    private void clearOverlay() {

        resetLayer();
        if(groundOverlay != null) {
            groundOverlay.remove();
            groundOverlay = null;
        }
    }

    private void resetLayer() {
        selectedLayer = Layer.none;
        resetControls(false);
        hideLoader();
    }

    /**
     * The selected argument is the toggled button state from doAction (!view.isSelected()), so
     * tapping the active layer's button passes false and turns the layer off.
     */
    private void selectLayer(Layer layer, boolean selected) {


        Layer previousLayer = selectedLayer;
        selectedLayer = layer;

        if(selected && layer != Layer.none){

            // The seek bar runs from 0 to frameCount - 1; for example, 24 frames give a maximum of
            // 23. The maximum is set only when it differs.
            if(dateSeekBar.getMax() != selectedLayer.getFrameCount()-1) {
                dateSeekBar.setMax(selectedLayer.getFrameCount() - 1);
            }

                // Every toolbar child is cast to ImageButton and matched against the Layer tag set
                // in onCreate; only the matching button gets the primary tint.
                for (int i = 0;i<toolbar.getChildCount();i++){

                    ImageButton button = (ImageButton) toolbar.getChildAt(i);

                    if(layer==button.getTag()){
                        button.setSelected(selected);
                        button.setColorFilter(ContextCompat.getColor(SFLApplication.getInstance(), R.color.colorPrimary));
                    } else {
                        button.setSelected(false);
                        button.setColorFilter(ContextCompat.getColor(SFLApplication.getInstance(), R.color.white));
                    }
                }

            String unit=PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance()).getString(AppPreferences.KEY_UNITS,
                    SettingsOptions.getDefaultUnits().name());// to read from preference
            legendName = selectedLayer.getLegendPrefix()+unit;

            updateLegend();
            slideControls(true);

        } else {

            // The off path: the toolbar tint and playback are reset and the bars slide away before
            // applyLayerChange clears the overlay.
            selectedLayer = Layer.none;
            resetControls(false);

            stopAnimation();


            slideControls(false);
        }
        applyLayerChange(previousLayer, layer, selected);
    }

    /**
     * For example, a speedFactor of 3 shows "x3.0".
     */
    private void updateSpeedText() {
        speedText.setText("x" + speedFactor + ".0");
    }

    /**
     * getIdentifier returns 0 when no drawable has that name; the key button is then hidden, so
     * there is no way to open an empty legend.
     */
    private void updateLegend() {

        Resources resources = SFLApplication.getInstance().getResources();
        final int resourceId = resources.getIdentifier(legendName, "drawable",
                SFLApplication.getInstance().getPackageName());

        legendImage.setImageResource(resourceId);

        if (resourceId == 0) {
            keyButton.setVisibility(View.GONE);
        } else {
            keyButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Asks once for the last known fix. On success it stores the result, which may be null; on
     * failure it moves the camera to the stored location, keeping the current zoom. A
     * SecurityException is only logged.
     */
    private void requestLocationUpdates() {

        try {
            locationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        AppPreferences.getInstance().setLastLocation(location);

                    } else {
                        Location location = AppPreferences.getInstance().getLastLocation();
                        if (location != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), map.getCameraPosition().zoom));
                        }
                    }
                }
            });
        } catch(SecurityException e) {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Turning on a layer when none was active first frames the region. When selected, Layer.none
     * clears the overlay and shows the region outlines; any other layer hides the outlines and
     * forces a redraw through the -1 index. When not selected, it clears the overlay and shows the
     * outlines again.
     */
    private void applyLayerChange(Layer previousLayer, Layer newLayer, boolean selected) {

        if (previousLayer == Layer.none && newLayer != Layer.none) {
            if (region != null) {

                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(region.getBounds(), 4);
                map.animateCamera(update);
            }
        }

        if(selected) {
            selectedLayer = newLayer;

            if(dateSeekBar.getMax() != selectedLayer.getFrameCount()-1) {
                dateSeekBar.setMax(selectedLayer.getFrameCount() - 1);
            }

            if(selectedLayer == Layer.none){
                clearOverlay();
                AppPreferences.getInstance().getRegionManager().showRegions(map);
            } else {
                AppPreferences.getInstance().getRegionManager().hideRegions();
                lastFrameIndex = -1;
                updateForecast(false, false);
            }

        } else {

            clearOverlay();
            if(previousLayer == newLayer) {
                selectedLayer = Layer.none;
            }
            AppPreferences.getInstance().getRegionManager().showRegions(map);
        }
    }

    /**
     * Also stops playback. Passing true also hides the toolbar; every caller shown here passes
     * false.
     */
    private void resetControls(boolean hide) {

        stopAnimation();

        for (int i = 0;i<toolbar.getChildCount();i++){
            ImageButton button = (ImageButton) toolbar.getChildAt(i);
            button.setSelected(false);
            button.setColorFilter(ContextCompat.getColor(SFLApplication.getInstance(), R.color.white));
        }

        controllerBar.setVisibility(View.GONE);
        legendBar.setVisibility(View.GONE);

        if(hide){
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The speed text is cleared only when a timer existed. speedFactor is kept, so the next play
     * starts at the same speed.
     */
    private void stopAnimation() {
        if(this.animationTimer!=null){
            animationTimer.cancel();
            animationTimer.purge();
            animationTimer = null;
            speedText.setText("");
        }
    }

    /**
     * Replaces any earlier overlay. If none existed, the camera is always recentred. The z-index
     * of 9999 draws the frame above overlays with a lower z-index, such as the base-map tile
     * overlay, and the padding passed to newLatLngBounds is 4 px.
     */
    private void showOverlay(BitmapDescriptor image, LatLngBounds bounds, boolean recenter, float transparency) {

        if(groundOverlay!=null) {
            groundOverlay.remove();
        } else {
            recenter = true;
        }

        GroundOverlayOptions options = new GroundOverlayOptions()
                .image(image)
                .positionFromBounds(bounds)
                .transparency(transparency)
                .bearing(0)
                .zIndex(9999)
                .clickable(false);

        groundOverlay = map.addGroundOverlay(options);

        if(recenter) {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 4);
            map.animateCamera(update);
        }

    }

    /**
     * Also clears the pending flag, so a later camera idle won't bring the loader back.
     */
    private void hideLoader(){
        loaderVisible = false;
        loaderBar.setVisibility(View.GONE);
        if (map != null) {
            if (map.getUiSettings() != null) {
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        }
    }

    /**
     * show set to true forces the loader; false shows it only if a request is pending. Screen y
     * grows downward, so the south-west corner has the larger y. For example, sw at (100, 900) and
     * ne at (700, 300) give a 600 × 600 box with its left edge at 100 and its top at 300. Without
     * a region, the loader is hidden.
     */
    private void showLoader(boolean show) {

        if(loaderVisible || show){
            if(show){
                loaderVisible = true;
            }
            if(region!=null) {

                if (map != null && map.getUiSettings() != null) {
                    map.getUiSettings().setAllGesturesEnabled(false);
                }

                Point sw = map.getProjection().toScreenLocation(region.getSouthWest());
                Point ne = map.getProjection().toScreenLocation(region.getNorthEast());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ne.x - sw.x, sw.y - ne.y);
                params.leftMargin = sw.x;
                params.topMargin = ne.y;
                loaderBar.setLayoutParams(params);

                String text = "Loading region " + region.getName() + "\n" + selectedLayer.getTitle() + " data";
                loaderText.setText(text);

                loaderBar.setVisibility(View.VISIBLE);
            }
            else {
                hideLoader();
            }

        } else {
            hideLoader();
        }
    }

    private void hideRegionMenu() {

        regionMenu.setVisibility(View.GONE);
        if (map != null) {
            if (map.getUiSettings() != null) {
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        }
    }

    private void hideSubscribe(){

        if (map != null) {
            if (map.getUiSettings() != null) {
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        }
        subscribeBar.setVisibility(View.GONE);
    }

    /**
     * Returns early when the panel is already visible, so gestures are switched off only on the
     * first showing.
     */
    private void showSubscribe(){

        if(subscribeBar.getVisibility() == View.VISIBLE){
            return;
        }

        subscribeBar.setVisibility(View.VISIBLE);
        if (map != null) {
            if (map.getUiSettings() != null) {
                map.getUiSettings().setAllGesturesEnabled(false);
            }
        }
    }

    /**
     * The legend bar slides in from above and the controller bar from below, taking 300 ms to show
     * and 100 ms to hide. Nothing happens while another slide is running or when the controller
     * bar is already in the requested state.
     */
    private void slideControls(boolean show) {
        Log.d("WeatherMapActivity", "slideController: aa");
        if(!animating) {
            if(show){
                if(controllerBar.getVisibility() == View.GONE) {
                    slideView(true, legendBar, null, 0, 0, -legendBar.getHeight() , 0, 300);
                    slideView(true, controllerBar, null, 0 , 0, controllerBar.getHeight() , 0,300);

                }
            } else {
                if(controllerBar.getVisibility() != View.GONE){
                    slideView(false, legendBar, null, 0 , 0, 0 , -legendBar.getHeight(), 100);
                    slideView(false, controllerBar, null, 0 , 0, 0 , controllerBar.getHeight() , 100);
                }
            }
        }
    }


    /**
     * Slides the legend image by twice its height, taking 300 ms to show and 100 ms to hide.
     */
    private void slideLegend(boolean show) {

        if(!animating) {
            if(show){

                slideView(true, legendImage, null, 0 , 0 , -(legendImage.getHeight() * 2), 0, 300);

            } else {

                slideView(false, legendImage, null, 0, 0, 0 , -(legendImage.getHeight() * 2), 100);

            }
        }
    }

    /**
     * Runs once, after the map view's first layout, because newLatLngBounds with padding needs the
     * map's size. It reselects the current region, which reattaches the listener and saves the
     * choice, then turns on the previous layer or accumulation by default.
     */
    private void onMapLayoutReady() {

        if(map!=null) {

            if(map.getUiSettings()!=null){
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }

        if(region!=null) {
            selectRegionById(region.getId());
            if(selectedLayer==Layer.none) {
                selectLayer(Layer.accum, true);
            } else {
                selectLayer(selectedLayer, true);
            }
        }
    }

    private void openUrl(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Always sets the flag to true, then replaces the stored favourite ids with a list holding
     * only this spot's id. Since isFavorite is true at that point, the toast shows the "added"
     * message.
     */
    public void toggleFavorite(Spot spot) {

        spot.setFavorite(true);

        AppPreferences.getInstance().saveSpot(spot);
        AppPreferences.getInstance().saveFavoriteIds(new ArrayList<>(Arrays.asList(spot.getId()))); //preserve the currently selected favs
        Toast.makeText(this, spot.getName() + " " + getString(spot.isFavorite() ? R.string.ad_to_my_resorts : R.string.removed_from_my_resorts), Toast.LENGTH_SHORT).show();
    }

    /**
     * The id goes under "spot_id", the same key onCreate reads; the result is requested with code
     * 5.
     */
    public void openForecast(long spotId) {

        Intent i = new Intent(this, ForecastActivity.class);

        Bundle b = new Bundle();
        b.putLong("spot_id", spotId);

        i.putExtras(b);
        startActivityForResult(i, 5);


    }

    /**
     * When hide is true, the view ends up visible and viewAfter is set GONE at the end; when
     * false, viewAfter is shown at the start and the view is set GONE at the end. Callers pass
     * true to show.
     */
    public void slideView(final boolean hide, final View view, final View viewAfter, int fromX, int toX, int fromY, int toY, int speed) {
        animating = true;
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate=new TranslateAnimation(fromX,toX,fromY,toY);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                if(!hide) {
                    if (viewAfter != null) {
                        viewAfter.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if(hide) {
                    if (viewAfter != null) {
                        viewAfter.setVisibility(View.GONE);
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animate.setDuration(speed);
        // Without fill-after, the view snaps back to its layout position, so its visibility alone
        // decides the final state.
        animate.setFillAfter(false);
        view.startAnimation(animate);
    }

    /**
     * Replaces the selected-spot marker. It has no tag, so the info window adapter matches it to
     * spot by title.
     */
    private void updateMarker() {

        if(marker != null){
            marker.remove();
            marker = null;
        }

        if(spot!=null) {
            MarkerOptions options = new MarkerOptions().position(spot.getPosition()).icon(BitmapDescriptorFactory.fromResource(R.drawable.markers_marker_on_selected)).title(spot.getName());
            marker = map.addMarker(options);

        }
    }


    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);
        persistRegionSelection();
        Log.d("WeatherMapActivity", "onTrimMemory: " + level);
    }

    /**
     * Must run after this.map is set. Its marker click listener replaces the logging one set
     * earlier in onMapReady. A cluster click returns true, which consumes the click so no default
     * action runs.
     */
    private void setupClusters() {

        clusterManager = new SpotClusterManager(this, map);
        map.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Spot>() {
            @Override
            public boolean onClusterClick(Cluster<Spot> cluster) {

                return true;
            }
        });

        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Spot>() {
            @Override
            public boolean onClusterItemClick(Spot spot) {

                // Clicks are ignored during a slide. The marker is tagged with its spot for the
                // info window adapter and the info window click handler, and returning false
                // leaves the map's default marker handling in place.
                Log.d("WeatherMapActivity", "onClusterItemClick: " + animating);
                if (!animating) {

                    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audio.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    Marker marker = clusterManager.getMarker(spot.getId());
                    if(marker!=null){
                        marker.setTag(spot);
                        marker.showInfoWindow();
                    }
                }
                return false;
            }
        });

        loadClusterItems();
    }

    /**
     * Rebuilds the cluster items from scratch, adding each spot of each stored group.
     */
    private void loadClusterItems() {
        Log.d("WeatherMapActivity", "addBreaks - start");

        clusterManager.clearItems();

        for(SpotGroup group : AppPreferences.getInstance().getSpotGroups()) {
            for (Spot spot : group.getSpots()) {
                clusterManager.addItem(spot);
            }
        }

        Log.d("WeatherMapActivity", "addBreaks - end");
    }


    /**
     * Uses request code 3, which onRequestPermissionsResult checks. Once permission is granted, it
     * turns on the map's location layer and fetches a fix.
     */
    private void requestLocationPermission(){

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else {

            map.setMyLocationEnabled(true);

            requestLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("WeatherMapActivity", "onRequestPermissionsResult: " + permissions + "<<<>>>" + grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 3: {
                // On a grant, the request runs again; the permission check now passes, so the
                // location layer is turned on.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    requestLocationPermission();

                }
                return;
            }
        }
    }

    /**
     * The first camera position is the pending spot at zoom 15, else the last stored location at
     * zoom 15, else (0, 0) at zoom 0, which shows the whole world.
     */
    private CameraPosition defaultCameraPosition(){

        if(pendingSpot != null){
            return cameraAt(pendingSpot.getPosition());
        }

        LatLng lastLoc = AppPreferences.getInstance().getLastLatLng();
        if(lastLoc!=null){
            return CameraPosition.fromLatLngZoom(lastLoc, 15);
        }
        return CameraPosition.fromLatLngZoom(new LatLng(0,0), 0);
    }

    private CameraPosition cameraAt(LatLng latLng){
        return CameraPosition.fromLatLngZoom(latLng, 15);
    }

    /**
     * Dispatches toolbar, playback, legend, subscribe and loader buttons by view id.
     */
    public void doAction(View view) {

        Bundle bundle = new Bundle();

        switch(view.getId()) {

            case R.id.btn_key:
                if (legendImage.getVisibility() == View.GONE) {
                    slideLegend(true);
                    keyButton.setImageResource(R.drawable.key_cancel);
                }else{
                    slideLegend(false);
                    keyButton.setImageResource(R.drawable.key);
                }
                break;
            case R.id.btn_cancel:
                if (selectedLayer != Layer.none) {

                    selectLayer(Layer.none, !view.isSelected());
                }
                break;
            case R.id.btn_snow:
                selectLayer(Layer.snow, !view.isSelected());
                break;
            case R.id.btn_cloud:
                selectLayer(Layer.cloud, !view.isSelected());
                break;
            case R.id.btn_accum:
                selectLayer(Layer.accum, !view.isSelected());
                break;
            case R.id.btn_lapse:
                selectLayer(Layer.temp, !view.isSelected());
                break;
            case R.id.btn_wind:
                selectLayer(Layer.wind, !view.isSelected());
                break;
            case R.id.txt_openstreetmap:
                openUrl("https://www.openstreetmap.org/copyright");
                break;
            case R.id.btn_subscribe:
                startActivity(new Intent(this, SubscriptionActivity.class));
                hideSubscribe();
                break;
            case R.id.btn_cancel_subscribe:
                hideSubscribe();
                break;
            case R.id.btn_play:

                // Pressing play while playing raises the speed, cycling 1, 2, 3, 4, 5 and back to
                // 1; the first press starts at the current speedFactor.
                if(animationTimer!=null){
                    animationTimer.cancel();
                    animationTimer.purge();
                    speedFactor += 1;
                    if(speedFactor > 5){
                        speedFactor = 1;
                    }
                }

                animationTimer = new Timer();

                updateSpeedText();

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on its own thread, so the seek bar is stepped on the UI
                        // thread. Each step fires onProgressChanged and then updateForecast, and
                        // after the last frame it wraps to 0.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dateSeekBar.getMax() > dateSeekBar.getProgress()) {
                                    dateSeekBar.setProgress(dateSeekBar.getProgress() + 1);
                                } else {
                                    dateSeekBar.setProgress(0);
                                }
                            }
                        });

                    }
                };
                // The period uses integer division; for example, speed 3 gives 1000 / 3 = 333 ms
                // per frame.
                animationTimer.scheduleAtFixedRate(timerTask, 0, 1000 / speedFactor);

                break;

            case R.id.btn_pause:
                stopAnimation();
                break;
            case R.id.btn_cancel_loader:
                hideLoader();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_map);

        analytics = FirebaseAnalytics.getInstance(this);

        legendImage = findViewById(R.id.img_legend);
        keyButton = findViewById(R.id.btn_key);
        controllerBar = findViewById(R.id.ll_controller_bar);
        toolbar = findViewById(R.id.ll_toolbar);
        legendBar = findViewById(R.id.ll_legend_bar);
        subscribeBar = findViewById(R.id.ll_subscribe);
        loaderBar = findViewById(R.id.ll_loader);
        speedText = findViewById(R.id.txt_speed);

        regionText = findViewById(R.id.txt_region);
        legendText = findViewById(R.id.txt_legend);
        loaderText = findViewById(R.id.txt_loader);
        dateSeekBar = findViewById(R.id.seekbar_date);

        mapView = findViewById(R.id.map);

        regionMenu = findViewById(R.id.ll_region_menu);
        regionMenuHeader = findViewById(R.id.txtregion_menu_header);

        //set the initial button state
        keyButton.setImageResource(R.drawable.key);
        slideLegend(false);
        slideControls(false);

        // These tags tie buttons to layers; selectLayer compares each toolbar button's tag with
        // the chosen layer.
        findViewById(R.id.btn_accum).setTag(Layer.accum);
        findViewById(R.id.btn_snow).setTag(Layer.snow);
        findViewById(R.id.btn_cloud).setTag(Layer.cloud);
        findViewById(R.id.btn_lapse).setTag(Layer.temp);
        findViewById(R.id.btn_wind).setTag(Layer.wind);
        findViewById(R.id.btn_cancel).setTag(Layer.none);

        loadUnits();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // An id above -1 loads that stored spot and its region; otherwise the region nearest
            // the last stored location is used.
            long spotId = extras.getLong("spot_id");
            if (spotId > -1) {
                spot = AppPreferences.getInstance().getSpotStore().getSpot(spotId);
                this.setTitle(spot.getName().toUpperCase());

                selectRegion(spot.getRegionId());
                newSpotOpened = false;

            } else {
                this.setTitle("FORECASTS MAP");

                selectRegionAt(AppPreferences.getInstance().getLastLatLng());
                newSpotOpened = true;
            }
        }

        // Keeps subscribed current and hides the panel as soon as a subscription is reported.
        AppPreferences.getInstance().subscriptionCallback = new BooleanCallback() {
            @Override
            public void onResult(Boolean subscribe) {
                subscribed = subscribe;
                if (subscribed) {
                    hideSubscribe();
                }
            }
        };

        // A region chosen above took the listener field before this assignment; onMapLayoutReady
        // reattaches it through selectRegionById.
        regionListener = new RegionListener() {
            @Override
            public void onLayerUpdated(Layer layer) {

                // The redraw is posted to the UI thread because it touches views and the map. It
                // runs only for the shown layer, or for any layer when Layer.none is reported, and
                // only while a layer is active and the controller bar is visible.
                if( (layer == selectedLayer || layer == Layer.none) && (selectedLayer!=Layer.none) && (controllerBar.getVisibility()==View.VISIBLE)) { //only UI update required if current
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateForecast(true, false);
                        }
                    });
                }
            }
        };

        // Fires for user drags and timer steps alike, so both go through onFrameSelected.
        dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                onFrameSelected(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // When the map is ready, onMapReady is called with it.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Runs the shared sync task on each resume, then logs a content-view event with the opened
        // spot, or "-1" and "unspecified" when there is none.
        AppPreferences.getInstance().getSyncTask().run();

        String itemId;
        String itemName;
        if (spot != null) {
            itemId = String.valueOf(spot.getId());
            itemName = spot.getName();
        } else {
            itemId = "-1";
            itemName = "unspecified";
        }

        Bundle bundle = new Bundle();
        bundle.putString("item_id", itemId);
        bundle.putString("item_name", itemName);
        bundle.putString("content_type", "weather");
        analytics.logEvent("sf_content_view", bundle);
    }

    @Override
    protected void onDestroy() {
        // Playback ends with the screen, so its timer no longer steps a closed screen.
        stopAnimation();
        super.onDestroy();
    }

    private void onFrameSelected(int i) {

        // The offset is stored even with no layer, so the redraw that applyLayerChange forces
        // later shows this frame.
        forecastOffset = i;
        if(selectedLayer!=Layer.none) {
            updateForecast(false, false);
        }
    }

    private void loadUnits() {
        units = SettingsOptions.Units.valueOf(PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance()).getString(AppPreferences.KEY_UNITS, SettingsOptions.getDefaultUnits().name()));
    }

    /**
     * getInfoWindow builds the whole window. When it returns null, the map falls back to
     * getInfoContents, which returns null here too, so the map's default window is used.
     */
    public class SpotInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private Context context;

        public SpotInfoWindowAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            View v = ((Activity) context).getLayoutInflater().inflate(R.layout.spot_info_window, null);

            TextView title = v.findViewById(R.id.title);

            ImageView showForecastIcon = v.findViewById(R.id.img_show_forecast);

            FrameLayout addSpotLayout = v.findViewById(R.id.add_spot_layout);
            LinearLayout conditionsLayout = v.findViewById(R.id.conditions_layout);

            FrameLayout upperDepthFrame = v.findViewById(R.id.upper_depth_frame);
            FrameLayout lowerDepthFrame = v.findViewById(R.id.lower_depth_frame);

            TextView upperDepthText = v.findViewById(R.id.upper_depth_text);
            TextView lowerDepthText = v.findViewById(R.id.lower_depth_text);

            TextView snowLast24Text = v.findViewById(R.id.lastSnowValue);
            TextView next3DayText = v.findViewById(R.id.next3daysValue);
            TextView freezingLevelText = v.findViewById(R.id.freezingLevelValue);

            // Cluster markers are tagged on click. An untagged marker is matched by title to the
            // opened spot and then tagged, so the info window click handler can read it.
            Spot spot = (Spot) marker.getTag();
            if (spot == null) {

                if (WeatherMapActivity.this.spot != null && marker.getTitle().equalsIgnoreCase(WeatherMapActivity.this.spot.getName())) {
                    spot = WeatherMapActivity.this.spot;
                    marker.setTag(spot);
                } else {
                    return null;
                }
            }

            title.setText(spot.getName());

            // A spot that is not a favourite shows the add prompt. A favourite shows its
            // conditions, or no custom window if it has no forecast settings.
            if (!spot.isFavorite()) {

                showForecastIcon.setVisibility(View.GONE);
                addSpotLayout.setVisibility(View.VISIBLE);
                conditionsLayout.setVisibility(View.GONE);

            } else {

                showForecastIcon.setVisibility(View.VISIBLE);
                ForecastSettings f = AppPreferences.getInstance().getForecastSettings(spot.getId());
                if(f==null){
                    return null;
                }

                addSpotLayout.setVisibility(View.GONE);
                conditionsLayout.setVisibility(View.VISIBLE);

                // A missing depth gets the full 70 dp right padding, converted to pixels with the
                // system display metrics.
                Resources r = Resources.getSystem();
                int px = 70;
                int paddingInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, r.getDisplayMetrics()));

                if(f.getUpperDepth() == null){
                    upperDepthFrame.setPadding(upperDepthFrame.getPaddingLeft(), upperDepthFrame.getPaddingTop(),paddingInPx,upperDepthFrame.getPaddingBottom());
                    upperDepthText.setText("---");
                } else {
                    upperDepthText.setText(SettingsOptions.formatValue(f.getUpperDepth(), units == Units.metric ? Units.cm : Units.inches));
                    // the padding shrinks as the depth approaches 200
                    int depthPx = 70 - (Math.min(200, f.getUpperDepth()) * 70 / 200);
                    // For example, a depth of 100 gives 70 - 35 = 35 dp, a depth of 200 or more
                    // gives 0, and integer math makes a depth of 3 give 70 - 1 = 69.
                    int depthPaddingInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, depthPx, r.getDisplayMetrics()));
                    upperDepthFrame.setPadding(upperDepthFrame.getPaddingLeft(), upperDepthFrame.getPaddingTop(),depthPaddingInPx,upperDepthFrame.getPaddingBottom());
                }

                if(f.getLowerDepth() == null){
                    lowerDepthFrame.setPadding(lowerDepthFrame.getPaddingLeft(), lowerDepthFrame.getPaddingTop(),paddingInPx,lowerDepthFrame.getPaddingBottom());
                    lowerDepthText.setText("---");
                } else {
                    lowerDepthText.setText(SettingsOptions.formatValue(f.getLowerDepth(), units == Units.metric ? Units.cm : Units.inches));
                    int depthPx = 70 - (Math.min(200, f.getLowerDepth()) * 70 / 200);
                    int depthPaddingInPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, depthPx, r.getDisplayMetrics()));
                    lowerDepthFrame.setPadding(lowerDepthFrame.getPaddingLeft(), lowerDepthFrame.getPaddingTop(),depthPaddingInPx,lowerDepthFrame.getPaddingBottom());
                }

                // Metric units read metres and centimetres; any other units read feet and inches.
                // A missing value shows "---".
                Pair<Float, String> freezingLevel = f.getFreezingLevel(units == Units.metric ? Units.m: Units.ft);
                if(freezingLevel == null){
                    freezingLevelText.setText("---");
                } else {
                    freezingLevelText.setText(freezingLevel.second);
                }

                Pair<Float, String> snowLast24 = f.getLastSnow(units == Units.metric ? Units.cm: Units.inches);
                if(snowLast24 == null){
                    snowLast24Text.setText("---");
                } else {
                    snowLast24Text.setText(snowLast24.second);
                }

                Pair<Float, String> next3DStrings = f.getNextThreeDaysSnow(units == Units.metric ? Units.cm: Units.inches);
                if(next3DStrings == null){
                    next3DayText.setText("---");
                } else {
                    next3DayText.setText(next3DStrings.second);
                }
            }
            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        this.map = map;

        map.getUiSettings().setMapToolbarEnabled(false);

        mapView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                // The listener removes itself first, so onMapLayoutReady runs only
                                // once.
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                onMapLayoutReady();
                            }
                        });

        // With no built-in base map, the tile overlay added below is the only map background.
        map.setMapType(GoogleMap.MAP_TYPE_NONE);
        GoogleMap.InfoWindowAdapter infoAdapter = new SpotInfoWindowAdapter(this);
        map.setInfoWindowAdapter(infoAdapter);

        // Serves 1024-pixel tiles, preferring a locally stored file for the same x, y and z and
        // otherwise the download item's remote URL. synchronized makes concurrent tile requests
        // run one at a time.
        final UrlTileProvider tileProvider = new UrlTileProvider(1024,1024) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int z) {

                DownloadItem item = new DownloadItem(TileSource.osm_tiles, x, y, z);
                URI file = item.getLocalUri();

                if(file != null) {
                    try {
                        return new URL("file:///" + file.getPath());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                return item.getUrl();
            }
        };

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {

                // Taps open the region menu only when no layer is active.
                if (selectedLayer == Layer.none) {
                    showRegionMenu(latLng);
                }
            }
        });

        // setupClusters, called later in this method, replaces this listener with the cluster
        // manager.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Log.d("WeatherMapActivity", "onMarkerClick: " );
                return false;
            }

        });

        // Shows any pending loader first. Below zoom 8 (for example 7.5), all spot items are
        // removed so nothing is drawn; at 8 or more, items are reloaded when no markers are
        // showing. cluster() then re-renders either way.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                showLoader(false);
                float zoom = map.getCameraPosition().zoom;
                Log.d("WeatherMapActivity", "onCameraIdlex: "+ zoom + " markerCount=" + clusterManager.getMarkerCollection().getMarkers().size());
                if(zoom<8){

                    clusterManager.clearItems();
                    Log.d("WeatherMapActivity", "onCameraIdle: lessthan8" + clusterManager.getMarkerCollection().getMarkers().size() + " " + clusterManager.getClusterMarkerCollection().getMarkers().size());
                    clusterManager.cluster();
                } else {
                    if (clusterManager.getMarkerCollection().getMarkers().size() == 0) {
                        loadClusterItems();
                    }
                    clusterManager.cluster();
                }
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                // The tag must hold a spot. A favourite opens its forecast; otherwise it is made a
                // favourite and its icon is swapped, so the opened spot turns into
                // "markers_marker_on_selected", the same icon updateMarker uses.
                Spot spot = (Spot) marker.getTag();

                if (spot.isFavorite()) {

                    openForecast(spot.getId());

                } else {

                    toggleFavorite(spot);

                    String isOn = spot.isFavorite() ? "_on" : "_off";
                    String isSelected = (WeatherMapActivity.this.spot != null && WeatherMapActivity.this.spot.getId() == spot.getId()) ? "_selected" : "";
                    int resourceId = getResources().getIdentifier("markers_marker" + isOn + isSelected, "drawable", getPackageName());
                    marker.setIcon(BitmapDescriptorFactory.fromResource(resourceId));
                }
                marker.hideInfoWindow();
            }
        });

        tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        locationClient  = LocationServices.getFusedLocationProviderClient(this);

        // The marker and clusters need this.map set above. The camera jumps without animation, and
        // a fix is sought only when no pending spot sets the view.
        updateMarker();
        setupClusters();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition()));

        if(pendingSpot==null){
            requestLocationPermission();
        }
    }

}
