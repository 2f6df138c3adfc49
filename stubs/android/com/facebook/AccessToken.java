// Stand-in for the Facebook SDK's com.facebook.AccessToken (a sign-in service): the token the
// sign-in stand-in (com.facebook.login.LoginManager) issues for the account signed in on the device.
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;
    /** The permissions granted to this token. */
    final Set<String> permissions;
    /** The account's profile ("me" object); the Graph stand-in answers from it. */
    final JSONObject profile;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
                       Date expires, JSONObject profile) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
        this.profile = profile;
    }

    /** The token of the last log-in, or null when no one is logged in. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Keeps the token only in this static field, whereas the SDK's also saves it to its token
     * cache and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }
}
