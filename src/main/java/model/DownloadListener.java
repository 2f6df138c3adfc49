/*
 * DownloadManager passes the progress as bytes read divided by the content length.
 */
package model;

/**
 * Told on the main thread how far the fetch of a DownloadItem has got, and when its file is in
 * place.
 */
public interface DownloadListener {
    void onProgress(Float progress);

    void onComplete();
}
