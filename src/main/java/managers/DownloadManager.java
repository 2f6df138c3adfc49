/*
 * Runs tile fetches on a single worker thread, so items are fetched strictly in enqueue order, and
 * reports back through a handler on the main looper. A generation counter shared by the worker and
 * the main thread lets cancelAll drop work without stopping the thread. Each item remembers the
 * generation it was queued in, and that value is checked before the fetch, while copying and
 * before every listener call. Bytes go from the connection into a sibling .part file, which is
 * renamed over the tile file only when the copy is complete.
 */
package managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.DownloadItem;

/**
 * Fetches DownloadItems one at a time on a background thread into their local files and tells
 * each item's listener on the main thread. A fetch that fails writes no file and is not reported
 * as complete, so a screen never counts a tile it does not have; the screen's cancel stops the
 * plan.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * A single thread means at most one download at a time, and later items wait in the executor's
     * queue.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Raised by cancelAll; items queued under an older value are dropped. */
    private volatile int generation = 0;

    /**
     * Synchronized so that two threads asking at the same moment still share one instance and one
     * worker.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void enqueue(final DownloadItem item) {
        // Captured on the caller's thread. With generation 0 the item keeps 0; a cancelAll before
        // the item runs makes generation 1, and the run then skips the fetch.
        final int queuedIn = generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (queuedIn == generation && fetch(item, queuedIn)) {
                    post(item, queuedIn, null);
                }
            }
        });
    }

    /** Drops the queued and running items: their listeners hear nothing more. */
    public void cancelAll() {
        // Only raises the counter. Queued runnables still run, but they see the mismatch and
        // return at once.
        generation++;
    }

    /** Starts a new plan with nothing left over from an earlier one. */
    public void prepare() {
        cancelAll();
    }

    /**
     * Writes the tile to a temporary file beside its own and moves it into place once whole.
     * Returns false, with no file left, on a failure or when the item was dropped meanwhile.
     */
    private boolean fetch(DownloadItem item, int queuedIn) {
        File file = item.getFile();
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) item.getUrl().openConnection();
            // Any status other than 200 counts as a failure and leaves no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("DownloadManager", item.getUrl() + ": " + connection.getResponseCode());
                return false;
            }
            // getContentLength is -1 when the server sends no length, and progress is then never
            // reported.
            long length = connection.getContentLength();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked on every buffer, so a cancel stops a large tile within one 8 KiB
                    // read.
                    if (queuedIn != generation) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    if (length > 0) {
                        // For example, 16384 of 65536 bytes read gives a progress of 0.25.
                        post(item, queuedIn, (float) read / length);
                    }
                }
            }
            // The streams are already closed here, so the file moved into place is whole. A cancel
            // that lands after the loop still discards the copy.
            return queuedIn == generation && part.renameTo(file);
        } catch (IOException e) {
            Log.d("DownloadManager", item.getUrl() + ": " + e.getMessage());
            return false;
        } finally {
            // After a successful rename no .part file is left, so this only removes a partial or
            // abandoned copy.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Tells the item's listener of progress, or completion when progress is null. */
    private void post(final DownloadItem item, final int queuedIn, final Float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because a cancel can land between posting and
                // running.
                if (queuedIn != generation || item.listener == null) {
                    return;
                }
                if (progress == null) {
                    item.listener.onComplete();
                } else {
                    item.listener.onProgress(progress);
                }
            }
        });
    }
}
