/*
 * Maps a tile source and x, y, z to one relative path. That path is used both under the app's
 * files directory and on the server, so the downloaded file and its URL always agree.
 */
package model;

import com.ixvalio.snowforecast.AppPreferences;
import com.ixvalio.snowforecast.SFLApplication;

import java.io.File;
import java.net.URI;
import java.net.URL;

import types.TileSource;

/**
 * One map tile for offline use: where the server serves it and where the app keeps it.
 */
public class DownloadItem {

    /**
     * Set by the screen. DownloadManager skips the callbacks while this is null.
     */
    public DownloadListener listener;

    private final TileSource source;
    private final int x;
    private final int y;
    private final int z;

    public DownloadItem(TileSource source, int x, int y, int z) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private String getPath() {
        // For example, osm_tiles at z 15, x 16384, y 11000 gives
        // tiles/osm_tiles/15/16384/11000.png.
        return "tiles/" + source.name() + "/" + z + "/" + x + "/" + y + ".png";
    }

    /** The tile's file under the app's files dir, whether it exists or not. */
    public File getFile() {
        return new File(SFLApplication.getAppContext().getFilesDir(), getPath());
    }

    /** The downloaded file, or null when the tile has not been downloaded. */
    public URI getLocalUri() {
        File file = getFile();
        return file.exists() ? file.toURI() : null;
    }

    public URL getUrl() {
        return AppPreferences.getInstance().getApiClient().url("/" + getPath());
    }
}
