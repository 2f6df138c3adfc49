/*
 * Holds a region's corner coordinates and, for every layer except none, an array with one slot per
 * forecast frame. load hands the work to one shared background thread, which requests each layer's
 * frame list and then each missing image. Every finished frame is posted to the main thread, where
 * it is written into its slot and the listener is told. The loading flag is set by load and
 * cleared by a post made after all frame posts, so a new load can start only once the earlier
 * run's frames are stored.
 */
package models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixvalio.snowforecast.ApiClient;
import com.ixvalio.snowforecast.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import types.Layer;

/**
 * A forecast region: its bounds and, per layer key, the frames loaded so far. A frame stays null
 * until its image has arrived.
 */
public class Region {

    /**
     * Shared by all regions and single-threaded, so loads of different regions run one after
     * another and never at the same time.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * Read on the main thread for each stored frame; while it is null, frames are still stored but
     * nobody is told.
     */
    public RegionListener listener;

    private final String id;
    private final String name;
    private final LatLng southWest;
    private final LatLng northEast;
    /**
     * Each array's length is the layer's frame count: 8 slots for accum and 24 for the other
     * layers.
     */
    private final HashMap<String, ForecastFrame[]> frames = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only on the calling thread and, through mainHandler, on the main thread.
     */
    private boolean loading = false;

    public Region(String id, String name, double south, double west, double north, double east) {
        this.id = id;
        this.name = name;
        this.southWest = new LatLng(south, west);
        this.northEast = new LatLng(north, east);
        for (Layer layer : Layer.values()) {
            // Because none is skipped, frames.get("none") returns null.
            if (layer != Layer.none) {
                frames.put(layer.getKey(), new ForecastFrame[layer.getFrameCount()]);
            }
        }
    }

    /** Reads one entry of GET /api/regions. */
    public static Region fromJson(JSONObject json) throws JSONException {
        return new Region(json.getString("id"), json.getString("name"), json.getDouble("south"),
                json.getDouble("west"), json.getDouble("north"), json.getDouble("east"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public LatLng getNorthEast() {
        return northEast;
    }

    public LatLngBounds getBounds() {
        return new LatLngBounds(southWest, northEast);
    }

    public boolean contains(LatLng point) {
        // Edges count as inside: a point exactly on the south or east bound is contained.
        return point.latitude >= southWest.latitude && point.latitude <= northEast.latitude
                && point.longitude >= southWest.longitude && point.longitude <= northEast.longitude;
    }

    public LatLng getCenter() {
        // The centre is the plain mean of the corners, e.g. south 46 and north 48 give latitude
        // 47.
        return new LatLng((southWest.latitude + northEast.latitude) / 2,
                (southWest.longitude + northEast.longitude) / 2);
    }

    public HashMap<String, ForecastFrame[]> getFrames() {
        // Returns the live map, so arrays read from it fill in place as frames arrive.
        return frames;
    }

    /**
     * Fetches, on a background thread, each layer's frame list and then the frames still missing.
     * Each frame is stored and reported to the listener on the main thread. A call while a load
     * runs does nothing; a later call fetches only what an earlier one could not.
     */
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        // The client is fetched on the calling thread, before the work moves to the loader.
        final ApiClient client = AppPreferences.getInstance().getApiClient();
        loader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Layers load in enum order, one request at a time.
                    for (Layer layer : Layer.values()) {
                        if (layer != Layer.none) {
                            loadLayer(client, layer);
                        }
                    }
                } finally {
                    // Posted from finally, so the flag is cleared even if a layer throws. It is
                    // queued behind every frame post already made, so it runs after them.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                        }
                    });
                }
            }
        });
    }

    private void loadLayer(ApiClient client, final Layer layer) {
        // Uri.encode escapes the id so that it stays a single path segment.
        String path = "/api/regions/" + Uri.encode(id) + "/frames";
        ApiClient.Response response = client.execute("GET", path + "?layer=" + layer.getKey(), null);
        // A failed list skips only this layer; the next layer still loads, and this one's slots
        // stay null for a later load.
        if (response.code != 200) {
            Log.d("Region", "frames of " + name + "/" + layer.getKey() + ": " + response.code);
            return;
        }
        // The same array object as in frames, so the main-thread writes below show up through
        // getFrames.
        final ForecastFrame[] layerFrames = frames.get(layer.getKey());
        try {
            JSONArray list = new JSONObject(response.body).getJSONArray("frames");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                final int index = item.getInt("index");
                // Indexes out of range are skipped, as are slots already filled; e.g. for accum,
                // index 8 is ignored. This is how a repeat load fetches only the frames still
                // missing.
                if (index < 0 || index >= layerFrames.length || layerFrames[index] != null) {
                    continue;
                }
                // The image path extends the list path, e.g. /api/regions/<id>/frames/snow/3.png.
                Bitmap image = fetchImage(client, path + "/" + layer.getKey() + "/" + index + ".png");
                // A failed image leaves its slot null, so the next load asks for it again.
                if (image == null) {
                    continue;
                }
                // optString gives an empty label when the entry has none.
                final ForecastFrame frame = new ForecastFrame(item.optString("label"), image);
                // The slot is written on the main thread, and the listener is called there right
                // after.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layerFrames[index] = frame;
                        if (listener != null) {
                            listener.onLayerUpdated(layer);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A malformed entry ends this layer's list; frames already posted stay, and the other
            // layers still load.
            Log.e("Region", "frames of " + name + "/" + layer.getKey(), e);
        }
    }

    /**
     * The PNG is read as bytes from the client's URL: the client's responses carry text bodies.
     */
    private static Bitmap fetchImage(ApiClient client, String path) {
        // try-with-resources closes the stream. BitmapFactory returns null for undecodable data,
        // and the caller treats that like a failed fetch.
        try (InputStream in = client.url(path).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d("Region", "frame " + path + ": " + e.getMessage());
            return null;
        }
    }
}
