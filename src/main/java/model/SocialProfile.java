/*
 * Collects the login credentials at construction and the optional profile fields through setters.
 * It then turns them into the JSON body that ProfileUploader posts.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook user's id and access token, with the profile fields the Graph "me" request returned,
 * as sent to POST /api/social_login.
 */
public class SocialProfile {

    private final String userId;
    private final String token;
    private final String appId;
    private String responseData;
    private String name;
    private String email;
    private String pictureUrl;

    public SocialProfile(String userId, String token, String appId) {
        this.userId = userId;
        this.token = token;
        this.appId = appId;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    /**
     * The request body; fields not set are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The provider is fixed, so every profile sent is labelled facebook.
            json.put("provider", "facebook");
            json.put("user_id", userId);
            json.put("token", token);
            json.put("app_id", appId);
            // putOpt skips a null value, so fields that were never set are left out rather than
            // sent as null.
            json.putOpt("name", name);
            json.putOpt("email", email);
            json.putOpt("picture_url", pictureUrl);
            json.putOpt("response_data", responseData);
        } catch (JSONException e) {
            // Rethrown unchecked so callers need not handle JSONException; every put here stores a
            // string value.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
