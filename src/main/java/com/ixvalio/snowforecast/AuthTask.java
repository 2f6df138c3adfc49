/*
 * Builds the JSON body of each account request, adds the device's known user token when one was
 * given, and posts it through the shared ApiClient. When the answer arrives on the main looper,
 * the listener gets onResponse with a body that carries a status, and then onFinished.
 */
package com.ixvalio.snowforecast;

import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthAction;
import ui.AuthListener;

/**
 * Sends one log-in, password reset or registration request through the ApiClient and hands the
 * answer to the listener, then tells it the request is over. The answer always carries an integer
 * "status"; without a connection it is {"status":503}.
 */
public class AuthTask {

    /**
     * Used by the callback without a null check, so it has to be set before the answer arrives.
     */
    public AuthListener listener;

    /**
     * May be null or empty; either way no token is added to the request.
     */
    private final String userToken;

    public AuthTask(String userToken) {
        this.userToken = userToken;
    }

    public void login(String email, String password) {
        JSONObject body = new JSONObject();
        put(body, "email", email);
        put(body, "password", password);
        send(AuthAction.LOGIN, "/api/login", body);
    }

    public void forgotPassword(String email) {
        JSONObject body = new JSONObject();
        put(body, "email", email);
        send(AuthAction.FORGOT, "/api/password/reset", body);
    }

    public void register(String name, String email, String password, String country) {
        JSONObject body = new JSONObject();
        put(body, "name", name);
        put(body, "email", email);
        put(body, "password", password);
        put(body, "country", country);
        send(AuthAction.REGISTER, "/api/register", body);
    }

    private void send(final AuthAction action, String path, JSONObject body) {
        // The token of a user already known to this device, if any, goes along with the request.
        if (userToken != null && !userToken.isEmpty()) {
            put(body, "app_user_token", userToken);
        }
        AppPreferences.getInstance().getApiClient().request("POST", path, body, new ApiClient.Callback() {
            @Override
            public void onResult(int code, String response) {
                listener.onResponse(action, withStatus(code, response));
                listener.onFinished(action);
            }
        });
    }

    /**
     * Returns the body when it is a JSON object with a "status", else {"status":code}; code -1
     * (no connection) becomes 503.
     */
    static String withStatus(int code, String body) {
        try {
            // A JSON object with "status" passes unchanged. An HTML page, or the empty body of a
            // failed connection, fails to parse and falls through.
            if (body != null && new JSONObject(body).has("status")) {
                return body;
            }
        } catch (JSONException e) {
            // Not JSON, such as an HTML error page: answered with the code alone below.
        }
        JSONObject status = new JSONObject();
        // For example, code 200 with {"ok":true} gives {"status":200}, and code -1 with "" gives
        // {"status":503}.
        put(status, "status", code == -1 ? 503 : code);
        return status.toString();
    }

    /**
     * Turns the checked JSONException into an unchecked one naming the key, so the request
     * builders need no try blocks.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
