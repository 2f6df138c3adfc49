// Stand-in for the Facebook SDK's com.facebook.GraphRequest (a sign-in service): answers the "me"
// request from the profile of the account the access token was issued for, on the main looper. As
// the real one, it fails while the device has no network.
package com.facebook;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The fields "me" answers when the request names none. */
    private static final String DEFAULT_FIELDS = "id,name";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the callback on the main looper: the "me" object, or null and an error response. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectivityManager network = ActivityThread.currentApplication().getSystemService(ConnectivityManager.class);
                    boolean online = network.getActiveNetworkInfo() != null;
                    JSONObject me = online ? me() : null;
                    if (me == null) {
                        JSONObject error = new JSONObject()
                                .put("message", online ? "An active access token is needed to read \"me\"" : "No network connection")
                                .put("code", online ? 190 : -1);
                        callback.onCompleted(null, new GraphResponse(new JSONObject().put("error", error).toString()));
                    } else {
                        callback.onCompleted(me, new GraphResponse(me.toString()));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** The requested fields of the token's account that its permissions let it read. */
    private JSONObject me() throws JSONException {
        if (accessToken == null || accessToken.isExpired()) {
            return null;
        }
        JSONObject me = new JSONObject();
        for (String field : parameters.getString("fields", DEFAULT_FIELDS).split(",")) {
            String name = field.trim();
            boolean allowed = name.equals("id")
                    || (name.equals("email") ? accessToken.permissions.contains("email")
                    : accessToken.permissions.contains("public_profile"));
            Object value = accessToken.profile.opt(name);
            if (allowed && value != null) {
                me.put(name, value);
            }
        }
        return me;
    }
}
