/*
 * Wraps HttpURLConnection for the app's JSON API. request queues execute on a cached thread pool
 * and posts the Response back through a main-looper Handler, so callbacks can touch views. execute
 * adds the user token and session key headers when AppPreferences holds them. It writes the
 * optional JSON body and reads the success or error stream into a string. Any IOException becomes
 * code -1 with an empty body.
 */
package com.ixvalio.snowforecast;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTP client of the app's API. Requests run on a background thread and answer on the main
 * looper; a code of -1 means the server could not be reached.
 */
public class ApiClient {

    public interface Callback {
        void onResult(int code, String body);
    }

    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Idle threads are reused and new ones are made as needed, so a slow request does not hold up
     * others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The base URL ("http://" + host) followed by path, e.g. "/api/resorts".
     */
    public URL url(String path) {
        try {
            // The host is read on every call, so a change between staging and the regular host
            // applies to the next request.
            return new URL("http://" + AppPreferences.getInstance().getHost() + path);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void request(final String method, final String path, final JSONObject body, final Callback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute(method, path, body);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onResult(response.code, response.body);
                    }
                });
            }
        });
    }

    /**
     * Runs the request on the calling thread, which must not be the main one.
     */
    public Response execute(String method, String path, JSONObject body) {
        AppPreferences prefs = AppPreferences.getInstance();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url(path).openConnection();
            connection.setRequestMethod(method);
            // Headers are read from AppPreferences when the request runs, not when it is queued.
            if (prefs.isLoggedIn()) {
                connection.setRequestProperty("X-User-Token", prefs.getUserToken());
            }
            if (!prefs.getSessionKey().isEmpty()) {
                connection.setRequestProperty("X-Session-Key", prefs.getSessionKey());
            }
            // A null body sends no payload and no Content-Type, as in the GET of spot groups.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream. That stream can be null when
            // there is no error body, which gives an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? "" : read(in));
        } catch (IOException e) {
            // Connect failures and read errors end up the same here, so callers cannot tell them
            // apart.
            return new Response(-1, "");
        } finally {
            if (connection != null) {
                // Runs on every path, including the -1 one, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    /**
     * Collects all bytes before decoding them as UTF-8 at once, so a multi-byte character split
     * across two 8 KB reads still decodes whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
