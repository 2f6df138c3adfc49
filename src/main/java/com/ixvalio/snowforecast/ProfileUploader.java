/*
 * Posts a social profile to the server's social login endpoint and passes the outcome to a
 * listener. The listener hears the start first, then the answer as AuthTask.withStatus builds it
 * from the HTTP code and body.
 */
package com.ixvalio.snowforecast;

import listeners.RequestListener;
import model.SocialProfile;
import types.RequestType;

/**
 * Sends a social network profile to the server, which logs the user in (creating the account on
 * first use). The listener gets the answer, which always carries a "status".
 */
public class ProfileUploader {

    /**
     * Must be set before upload is called, because it is used both before the request and inside
     * the callback.
     */
    public RequestListener listener;

    private final ApiClient apiClient;

    public ProfileUploader(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void upload(SocialProfile profile) {
        listener.onRequestStarted(RequestType.SOCIAL_LOGIN);
        apiClient.request("POST", "/api/social_login", profile.toJson(), new ApiClient.Callback() {
            @Override
            public void onResult(int code, String body) {
                listener.onResponse(RequestType.SOCIAL_LOGIN, AuthTask.withStatus(code, body));
            }
        });
    }
}
