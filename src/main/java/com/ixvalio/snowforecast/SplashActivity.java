/*
 * Runs the launch screen. On resume it either shows the login panel or, for a stored login, syncs
 * alert subscriptions and then loads resorts while a progress timer polls. Sign-in goes through
 * the email or register screen or through the Facebook SDK; a Facebook sign-in fetches the Graph
 * profile and uploads it, and handleLoginResponse turns the server's JSON status into either a
 * resort load or an alert on the login panel. A 403 from the alert sync or the resort load clears
 * the login and reruns startUp. Once resorts are loaded, markReady sets readyToContinue, the timer
 * task opens the main screen, and the next onResume finishes this activity.
 */
package com.ixvalio.snowforecast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alerts.AlertSubscriptionSync;
import alerts.AlertSyncListener;
import listeners.RequestListener;
import model.ResortLoadListener;
import model.ResortLoader;
import model.SocialProfile;
import types.NotificationAction;
import types.RequestType;

public class SplashActivity extends BaseActivity implements OSPermissionObserver, OSSubscriptionObserver {

    /**
     * Set to indeterminate in onCreate, so it spins with no progress value for as long as the
     * progress panel shows.
     */
    ProgressBar progressBar;

    /**
     * Fires ProgressTimerTask every 300 ms to check readyToContinue. It is replaced on each
     * showProgress and cancelled when the main screen opens or the login panel is forced.
     */
    private Timer progressTimer;
    /**
     * Passed as the argument of ResortLoader.load, and reset to false once the spot store has
     * spots.
     */
    private boolean loadingResorts = false;
    /**
     * Set to true when a resort load ends with an empty spot store, and back to false on a load
     * that finds spots.
     */
    private boolean resortsUnavailable = false;
    /**
     * Holds the uploader for the current Facebook profile; its listener sends the server's reply
     * to handleLoginResponse.
     */
    private ProfileUploader profileUploader = null;
    /**
     * Set once by markReady after resorts load. The timer task then opens the main screen, and
     * onResume finishes this activity while it is set.
     */
    private boolean readyToContinue = false;
    private LinearLayout progressLayout;
    private LinearLayout loginLayout;
    private ImageView titleImage;
    /**
     * Created in onCreate and given every activity result, so that the Facebook login callback
     * registered there fires.
     */
    CallbackManager callbackManager;
    /**
     * True from the Facebook button press until the SDK callback, the profile request or the login
     * reply settles. While it is true, onResume shows the progress panel instead of calling
     * startUp.
     */
    boolean awaitingLogin = false;

    /**
     * Runs from onResume, and again after a 403 has cleared the login. Staging settings go into
     * AppPreferences before init() so init sees them. All three keys must be present; otherwise
     * staging stays off and the username and password stay empty.
     */
    private void startUp () {
        Date date = new Date();
        long timeMilli = date.getTime();
        Log.d("SplashActivity", "Time: " + timeMilli);
        boolean useStaging = false;
        String username = "";
        String password = "";
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext());
        if (settings.contains("domainIsStaging") && settings.contains("stagingUn") && settings.contains("stagingPw")) {
            useStaging = settings.getBoolean("domainIsStaging",false);
            username = settings.getString("stagingUn","");
            password = settings.getString("stagingPw","");
        }

        AppPreferences appState = AppPreferences.getInstance();
        appState.setDomainIsStaging(useStaging);
        appState.setStagingUsername(username);
        appState.setStagingPassword(password);

        Log.d("SplashActivity", "startUp: ");
        appState.init();
        // When logged out with a Facebook sign-in pending, this branch only clears the flag.
        // Otherwise it shows the login panel, resets the SDKs and stops the timer.
        if (appState.isLoggedIn() == false) {
            if (awaitingLogin) {

            } else {
                setLoginPanelVisible(true, true);
                initSdks();
                updateProgressTimer(true, true);


            }
            awaitingLogin = false;
        } else {
            // A stored login skips the panel: alert subscriptions sync first, and resorts load
            // only after that sync answers without a 403.
            setLoginPanelVisible(false, true);
            syncAlertSubscriptions();
        }
    }

    /**
     * The login and progress panels are exclusive, and the title image shows only with the login
     * panel.
     */
    private void setLoginPanelVisible(boolean visible, boolean animation) {
        if (visible) {
            loginLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            titleImage.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            titleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only after a Facebook sign-in that granted both permissions. It builds a
     * SocialProfile from the current token, then the asynchronous Graph callback fills in the
     * profile and hands it to a ProfileUploader, whose reply goes to handleLoginResponse.
     */
    private void loadFacebookProfile() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        final SocialProfile p = new SocialProfile(token.getUserId(), token.getToken(), token.getApplicationId());
        GraphRequest.GraphJSONObjectCallback callBack = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    // The profile request failed, e.g. with no network: back to the login panel,
                    // as on a cancelled sign-in.
                    awaitingLogin = false;
                    setLoginPanelVisible(true, true);
                    return;
                }
                try {
                    // The token string is stored under access_token before the JSON is parsed, so
                    // it is kept even if a later field read throws.
                    if (!token.getToken().isEmpty()) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("access_token", token.getToken());
                        editor.commit();
                    }
                    p.setResponseData(response.getRawResponse());
                    // Each field is optional. The picture URL is read only when every level
                    // exists, as in {"picture":{"data":{"url":"..."}}}; a missing level leaves the
                    // URL unset.
                    if(object.has("name"))
                        p.setName(object.getString("name"));
                    if(object.has("email"))
                        p.setEmail(object.getString("email"));
                    if(object.has("picture")) {
                        JSONObject picture = object.getJSONObject("picture");
                        if (picture.has("data")) {
                            JSONObject data = picture.getJSONObject("data");
                            if (data.has("url"))
                                p.setPictureUrl(data.getString("url"));
                        }
                    }
                    // The uploader uses the shared API client. Its start hook is empty, so the
                    // progress panel stays until the reply comes.
                    profileUploader = new ProfileUploader(AppPreferences.getInstance().getApiClient());
                    profileUploader.listener = new RequestListener() {
                        @Override
                        public void onRequestStarted(RequestType type) {
                        }

                        @Override
                        public void onResponse(RequestType type, String body) {
                            handleLoginResponse(type, body);
                        }
                    };
                    profileUploader.upload(p);
                } catch (JSONException e) {
                    // A field of the wrong type ends here and returns the screen to the login
                    // panel.
                    Log.d("JSONerror", e.toString());
                    setLoginPanelVisible(true, true);
                }
            }
        };
        Bundle params = new Bundle();
        // These are the Graph fields the callback above reads from.
        params.putString("fields", "id, email, name, picture");
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callBack);

        request.setParameters(params);
        request.executeAsync();
    }


    /**
     * Only a 403 counts as a rejected login. Any other code, errors included, goes on to
     * loadResorts.
     */
    private void syncAlertSubscriptions() {
        AlertSubscriptionSync subscriptionSync = new AlertSubscriptionSync();
        subscriptionSync.listener = new AlertSyncListener() {

            @Override
            public void onSyncStarted() {
            }

            @Override
            public void onSyncFinished(int responseCode, String s) {
                Log.d("SplashActivity", "syncAlertSubscriptions: " + responseCode + " " + s);
                // Clearing the login makes the rerun of startUp take its logged-out branch and
                // show the login panel.
                if (responseCode == 403) {
                    AppPreferences.getInstance().clearLogin();
                    startUp();
                } else {
                    loadResorts();
                }
            }
        };
        subscriptionSync.sync();
    }

    /**
     * Posts the work to the main looper so the panel and the dialog change on the UI thread,
     * whichever thread delivered the login reply.
     */
    private void finishLoginOnUiThread(final RequestType type, final String alert) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // After a failed social login, any live Facebook session is logged out so the next
                // button press starts a new sign-in.
                if (type == RequestType.SOCIAL_LOGIN) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    boolean loggedInToFacebook = token != null && !token.isExpired();
                    if(loggedInToFacebook){
                        LoginManager.getInstance().logOut();
                    }
                }
                awaitingLogin = false;
                setLoginPanelVisible(true, true);
                // All flags are false, so Ok only closes the dialog and the user stays on the
                // login panel.
                showAlert(alert, false, false, false);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Starts the polling timer and shows the progress panel, then loads through the shared
     * ResortLoader. The listener decides the outcome from the result code and the spot store.
     */
    private void loadResorts() {
        showProgress();
        Log.d("SplashActivity", "loadResorts: ");
        ResortLoader resortLoader = AppPreferences.getInstance().getResortLoader();

        resortLoader.listener = new ResortLoadListener() {
            @Override
            public void onLoadComplete(int result) {
                Log.d("SplashActivity", "onLoadComplete: " + result);
                // A 403 is handled the same way as in syncAlertSubscriptions: clear the login and
                // start over.
                if (result == 403) {
                    AppPreferences.getInstance().clearLogin();
                    startUp();
                    return;
                }
                // Success is judged by the spot store, not by the result code. Any code other than
                // 403 that leaves no spots gives the sync alert, whose end flag finishes this
                // activity on Ok.
                if (AppPreferences.getInstance().getSpotStore().getSpots().isEmpty()) {
                    resortsUnavailable = true;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showAlert(getString(R.string.unable_to_sync), true, false, false);
                        }
                    };
                    mainHandler.post(myRunnable);
                } else {
                    // With spots present, the resortsLoaded action is broadcast inside the app and
                    // the loading flags are reset.
                    Intent intent = new Intent("com.cemas.snowforecast.intent.action.GENERAL_NOTIFICATION");
                    intent.putExtra("action", NotificationAction.resortsLoaded.name());
                    LocalBroadcastManager.getInstance(SFLApplication.getAppContext()).sendBroadcast(intent);
                    resortsUnavailable = false;
                    loadingResorts = false;
                    // The caches refresh on a background thread that is not awaited, so the main
                    // screen can open before the refresh ends.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("SplashActivity", "run: ");
                            AppPreferences.getInstance().refreshData();
                            AppPreferences.getInstance().getResortCache().refresh();
                            AppPreferences.getInstance().getDataCache().refresh();
                        }
                    });
                    // markReady is posted to the main thread, where the timer task reads
                    // readyToContinue.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            markReady();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        };
        resortLoader.load(loadingResorts);
    }

    /**
     * Passes cancel=false, so the timer restarts, the progress panel shows and forceShow has no
     * effect.
     */
    private void showProgress() {
        updateProgressTimer(false, false);
    }

    /**
     * With cancel, the timer stops and forceShow shows the login panel. Without cancel, a new
     * Timer polls in place of any earlier one and the progress panel shows. A cancelled
     * java.util.Timer cannot be reused, which is why a fresh one is made each time.
     */
    private void updateProgressTimer(boolean cancel, boolean forceShow) {
        Log.d("SplashActivity", "progress: ???");
        if (cancel) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
            }
            if (forceShow) {
                setLoginPanelVisible(true, true);
            }
        } else {
            Log.d("SplashActivity", "progress: 222");
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            // The task runs at once and then every 300 ms. For example, if markReady runs 1 s in,
            // the ticks at 0, 300, 600 and 900 ms do nothing, and the main screen opens at the
            // 1200 ms tick.
            progressTimer = new Timer();
            TimerTask progressTimerTask = new ProgressTimerTask();
            progressTimer.scheduleAtFixedRate(progressTimerTask, 0, 300);
            setLoginPanelVisible(false, true);
        }
    }


    /**
     * Repeat calls change nothing. It does not open the main screen itself; the next timer tick
     * does.
     */
    private void markReady() {
        if (readyToContinue == false) {
            readyToContinue = true;
        }
    }


    /**
     * Called when the login panel is first shown. It registers this activity with OneSignal for
     * permission and subscription changes, and logs out a live, unexpired Facebook session so that
     * sign-in starts fresh.
     */
    private void initSdks () {
        OneSignal.addPermissionObserver(this);
        OneSignal.addSubscriptionObserver(this);
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean loggedInToFacebook = token != null && !token.isExpired();
        if(loggedInToFacebook) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * type is "login" or "register". The result only passes through onActivityResult to the
     * callback manager; the new login state is picked up when onResume reruns startUp.
     */
    private void openAccessScreen(String type) {
        Intent screenIntent = new Intent(this, AccessActivity.class);
        screenIntent.putExtra("type", type);
        startActivityForResult(screenIntent, 1038);
    }

    private void showMain() {
        Log.d("SplashActivity", "showMain: ");
        Intent intent = new Intent(this, MainActivity.class);
        // This activity is not finished here. Only the task-root check in onCreate, an alert with
        // the end flag and a resume after this finish it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs on the timer's thread and moves to the UI thread, where readyToContinue is read.
     * Cancelling the timer there stops further ticks, so showMain runs only once.
     */
    private class ProgressTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (readyToContinue) {
                        progressTimer.cancel();
                        progressTimer.purge();
                        showMain();
                    }
                }
            });
        }
    }

    /**
     * Shows a message with an Ok button; the flags choose what happens once it is dismissed.
     */
    private void showAlert(String text, final boolean endActivity, final boolean goBack, final boolean doReloadResorts) {
        showAlertWithAction(text, endActivity, goBack, doReloadResorts, false);
    }

    /**
     * Only the first true flag acts, in this order: end finishes the activity, goBack reruns
     * startUp, doReloadResorts loads again, and doAction calls markReady.
     */
    private void showAlertWithAction(String text, final boolean endActivity, final boolean goBack, final boolean doReloadResorts, final boolean doAction) {
        AlertDialog.Builder myDialogBuilder = new AlertDialog.Builder(this);
        myDialogBuilder.setTitle("Mountain Weather");
        myDialogBuilder.setMessage(text);
        myDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (endActivity) {
                            SplashActivity.this.finish();
                        } else if (goBack) {
                            startUp();
                        } else if (doReloadResorts){
                            loadResorts();
                        } else if (doAction) {
                            markReady();
                        }
                    }
                });
        myDialogBuilder.show();
    }

    /**
     * Click handler for the three login buttons; any other view id does nothing.
     */
    public void doAction(View v){
        switch (v.getId()){
            case R.id.btn_email_login:
                openAccessScreen("login");
                break;
            case R.id.btn_reg:
                openAccessScreen("register");
                break;
            case R.id.btn_fb_login:
                // The sign-in runs in another screen; onResume keeps the progress panel until its
                // callback answers.
                awaitingLogin = true;
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager must see the result so that the Facebook callback registered in
        // onCreate fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SplashActivity", "onActivityResult: " + requestCode + " " + resultCode + " " + data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only run as the root of the task
         if (!isTaskRoot())
        {
            finish();
            return;
        }

        // A full-screen window with no title bar. requestWindowFeature has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);
        loginLayout = findViewById(R.id.ll_login);
        progressLayout = findViewById(R.id.ll_progress);
        titleImage = findViewById(R.id.img_title);

        progressBar = findViewById(R.id.pgb_main);
        progressBar.setIndeterminate(true);

        callbackManager = CallbackManager.Factory.create();
        FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.d("SplashActivity", "FB onSuccess: " + result.getRecentlyGrantedPermissions().toString());
                // Both email and public_profile must be among the permissions just granted. If
                // only public_profile is granted, for example, the screen returns to the login
                // panel without loading the profile.
                if(result.getRecentlyGrantedPermissions().contains("email") && result.getRecentlyGrantedPermissions().contains("public_profile")){
                    loadFacebookProfile();
                } else {
                    awaitingLogin = false;
                    setLoginPanelVisible(true, true);
                }
            }

            @Override
            public void onCancel() {
                Log.d("SplashActivity", "FB onCancel: ");
                awaitingLogin = false;
                setLoginPanelVisible(true, true);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("SplashActivity", "FB onError: " + error.getLocalizedMessage());
                awaitingLogin = false;
                setLoginPanelVisible(true, true);
            }
        };

        // Ties the callback to callbackManager; it only fires through the forwarding in
        // onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, callback);

        
    }

    /**
     * Required by the OneSignal observer interfaces; the changes are ignored here.
     */
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {

    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

    }

    @Override
    protected void onResume() {
        Log.d("SplashActivity", "onResume: ");
        View decorView = findViewById(R.id.fullscreen_content);
        // Immersive sticky flags hide the status and navigation bars. They are applied on every
        // resume, before the flow decides what to show.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        super.onResume();
        if (readyToContinue) {
            // Back from the main screen that this one opened: leave, rather than open it again.
            finish();
            return;
        }

        // While a Facebook sign-in is pending, the progress panel shows and startUp waits; the SDK
        // callback or the login reply moves the screen on.
        if (!awaitingLogin) {
            startUp();
        } else {
            setLoginPanelVisible(false, true);
        }
    }

    /**
     * Reads status from the server's JSON. A 4xx adds each errors[].message to the login-failure
     * text, or returns silently for LOGOUT. A 2xx saves the user and loads resorts, shows the
     * login panel for LOGOUT, or sets the reset notice for FORGOT. Any other outcome ends in an
     * alert on the login panel.
     */
    public void handleLoginResponse(RequestType type, String response) {
        String alertText = getString(R.string.unable_to_login);
        JSONObject object = null;
        try {
            object = new JSONObject(response);
            int responseCode = object.getInt("status");

            if (responseCode >= 400 && responseCode < 500) {
                if (type != RequestType.LOGOUT) {
                    JSONArray errorsArray = object.optJSONArray("errors");
                    if (errorsArray != null) {
                        for (int i = 0; i < errorsArray.length(); i++) {
                            JSONObject errorObject = errorsArray.getJSONObject(i);
                            // The messages are joined with no separator. For example, status 401
                            // with errors [{"message":"Bad password"}] gives the unable_to_login
                            // text followed directly by "Bad password".
                            alertText += (errorObject.getString("message")) ;
                        }
                    }
                } else {
                    return;
                }

            } else if (responseCode >= 200 && responseCode < 300) {
                if (type != RequestType.FORGOT) {
                    if (type == RequestType.LOGOUT) {
                        setLoginPanelVisible(true, true);
                        return;
                    }
                    SettingsOptions.saveUser(object.getJSONObject("user"));
                    awaitingLogin = false;
                    loadResorts();
                    return;
                } else {
                    alertText = "A password reset link has been sent to your email account.";
                }
            }
        } catch (final JSONException e) {
            // Bad JSON, or a missing status, user or message field, ends here; the suffix is added
            // to whatever text was built so far.
            alertText += " Please try again later.";
        }
        finishLoginOnUiThread(type, alertText);
    }

}
