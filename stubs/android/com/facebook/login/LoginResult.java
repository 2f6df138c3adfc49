// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (a sign-in service).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Has no getRecentlyDeniedPermissions, which the SDK's LoginResult offers.
 */
public class LoginResult {

    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;

    LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** The requested permissions that the account granted. */
    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }
}
