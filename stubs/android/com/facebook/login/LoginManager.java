// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (a sign-in service). There is no
// account on the device unless a test signs one in with setTestAccount. A log-in posts its result to
// the main looper, where it goes through the registered CallbackManager's onActivityResult: with no
// account the callback gets onCancel; with one, onSuccess with the requested permissions the account
// grants, and the new token becomes the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    /** The request code under which the log-in result comes back. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private static Context accountContext;
    private static JSONObject accountProfile;
    private static Set<String> accountPermissions;

    private CallbackManager callbackManager;
    private LoginResult pendingResult;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test hook: signs an account in on the device for the application of {@code context} (another
     * application, e.g. the next test's, sees none). A null userId removes the account.
     */
    public static void setTestAccount(Context context, String userId, String name, String email,
                                      String pictureUrl, Collection<String> grantedPermissions) {
        if (userId == null) {
            accountContext = null;
            accountProfile = null;
            accountPermissions = null;
            return;
        }
        try {
            JSONObject picture = new JSONObject().put("data", new JSONObject().put("url", pictureUrl));
            accountProfile = new JSONObject().put("id", userId).put("name", name).put("email", email)
                    .put("picture", picture);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        accountContext = context.getApplicationContext();
        accountPermissions = new HashSet<>(grantedPermissions);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                LoginResult result = pendingResult;
                pendingResult = null;
                if (resultCode == Activity.RESULT_OK && result != null) {
                    AccessToken.setCurrentAccessToken(result.getAccessToken());
                    callback.onSuccess(result);
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /** Signs in with the account on the device; the answer reaches the registered callback. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        pendingResult = null;
        if (accountProfile != null && activity.getApplicationContext() == accountContext) {
            Set<String> granted = new HashSet<>(permissions);
            granted.retainAll(accountPermissions);
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), activity.getPackageName(),
                    accountProfile.optString("id"), granted,
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS), accountProfile);
            pendingResult = new LoginResult(token, granted);
        }
        final CallbackManager manager = callbackManager;
        final int resultCode = pendingResult != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (manager != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null);
                }
            });
        }
    }

    /**
     * Clears only the current token, whereas the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
