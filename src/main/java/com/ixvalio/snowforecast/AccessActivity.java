/*
 * Runs the sign-up and log-in screen, where a two-tab pager holds a RegisterFragment at position 0
 * and a LoginFragment at position 1. Button taps reach doAction, which reads and validates the
 * current page's fragment, checks for a network and starts an AuthTask. The task reports back
 * through an AuthListener: onResponse feeds handleAuthResponse, which parses the JSON reply and
 * either saves the user and finishes or shows an alert, and onFinished hides the progress bar. The
 * authTask field is shared by all of these and doubles as a busy flag, so one request runs at a
 * time until an alert's Ok clears it or the activity finishes.
 */
package com.ixvalio.snowforecast;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import auth.AuthAction;
import ui.AuthListener;
import ui.LoginFragment;
import ui.RegisterFragment;

public class AccessActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Non-null while a request is outstanding or its alert is open. submitLogin and
     * submitRegistration return early while it is set, and only showAlert's Ok handler sets it
     * back to null.
     */
    private AuthTask authTask = null;

    /**
     * With forgot true, the same log-in page drives a password-reset request: the flag is passed
     * to validate and selects forgotPassword(email) instead of login(email, password).
     */
    private void submitLogin( boolean forgot ){
        if ( authTask != null ) {
            return;
        }
        // The fragment comes from the adapter's map, so it is null if the current page was never
        // instantiated; instanceof then fails and nothing is sent.
        Fragment fragment = this.pagerAdapter.getExistingFragment(pager.getCurrentItem());
        if( !(fragment instanceof LoginFragment)){
            return;
        }
        LoginFragment loginFragment = (LoginFragment) fragment;
        loginFragment.clearErrors();
        if( !loginFragment.validate(forgot))
            return;
        String email = loginFragment.getEmail();
        String password = loginFragment.getPassword();
        AuthAction action = forgot ? AuthAction.FORGOT : AuthAction.LOGIN;
        // The network check runs after validation, so field errors still show when the device is
        // offline.
        if (!isNetworkAvailable()) {
            Toast.makeText( AccessActivity.this, getString(R.string.first_connect), Toast.LENGTH_SHORT ).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Assigning the task here blocks further submits until the alert path clears it.
        authTask = new AuthTask(AppPreferences.getInstance().getUserToken());
        authTask.listener = new AuthListener() {
            @Override
            public void onResponse(AuthAction action, String response) {
                handleAuthResponse(action, response);
            }
            @Override
            public void onFinished(AuthAction action) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        if( action == AuthAction.FORGOT ){
            authTask.forgotPassword(email);
        }
        else{
            authTask.login(email, password);
        }
    }

    private void submitRegistration() {
        if ( authTask != null ) {
            return;
        }
        Fragment fragment = this.pagerAdapter.getExistingFragment(pager.getCurrentItem());
        if( !(fragment instanceof RegisterFragment )){
            return;
        }
        RegisterFragment registerFragment = (RegisterFragment) fragment;
        registerFragment.clearErrors();
        if( !registerFragment.isValid() )
            return;
        String name = registerFragment.getName();
        String email = registerFragment.getEmail();
        String password = registerFragment.getPassword();
        if (!isNetworkAvailable()) {
            Toast.makeText( AccessActivity.this, getString(R.string.first_connect), Toast.LENGTH_SHORT ).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        authTask = new AuthTask(AppPreferences.getInstance().getUserToken());
        authTask.listener = new AuthListener() {
            @Override
            public void onResponse(AuthAction action, String response) {
                handleAuthResponse(action, response);
            }
            @Override
            public void onFinished(AuthAction action) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        // The country sent is the locale's region code, for example US for an en_US configuration.
        String country = getResources().getConfiguration().locale.getCountry();
        authTask.register( name, email, password, country );
    }

    /**
     * Returns RESULT_CANCELED to the caller. It is reached only from an alert built with
     * finishOnDismiss, which handleAuthResponse sets after a successful reset request.
     */
    private void cancelAndFinish() {
        Fragment fragment = this.pagerAdapter.getExistingFragment(pager.getCurrentItem());
        if( fragment instanceof LoginFragment){
            ((LoginFragment)fragment).clearErrors();
        }
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    /**
     * Only checks that the system reports an active network, not that the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * The alert text starts as the log-in or registration failure prefix plus a space. A 2xx
     * log-in or registration saves the user object and finishes with no alert, and a 2xx reset
     * shows a notice that closes the screen on Ok. Replies to LOGOUT never alert. Any status
     * outside 2xx and 4xx, such as 500, shows the bare prefix.
     */
    private void handleAuthResponse(AuthAction action, String response) {
        String alertMessage = this.getString(R.string.unable_to_login)+" ";
        if( action.equals(AuthAction.REGISTER) ){
            alertMessage = this.getString(R.string.unable_to_register_account)+" ";
        }
        boolean completeOnDismiss = false;

        try {
            JSONObject jsonResponse = new JSONObject(response);
            int status = jsonResponse.getInt("status");
            if( status >= 400 && status < 500 ) {
                // handle error
                if( action == AuthAction.LOGOUT ){
                    return;
                }
                if( action == AuthAction.FORGOT ){
                    alertMessage = this.getString(R.string.unable_to_retrieve_account);
                }
                // A 4xx reply appends each errors[].message directly with no separator, so
                // messages "A" and "B" give the prefix followed by "AB".
                JSONArray errors = jsonResponse.optJSONArray("errors");
                if( errors != null ){
                    for (int h = 0; h < errors.length(); h++) {
                        JSONObject jerror = errors.getJSONObject(h);
                        alertMessage += jerror.getString("message");
                    }
                }
            }
            else if( status >= 200 && status < 300 ){
                // handle success
                if( action.equals(AuthAction.FORGOT) ){
                    completeOnDismiss = true;
                    alertMessage = "A password reset link has been sent to your email account.";
                }else if( action.equals(AuthAction.LOGOUT) ){
                    return;
                }else if (action.equals(AuthAction.LOGIN) ){
                    SettingsOptions.saveUser(jsonResponse.getJSONObject("user"));
                    progressBar.setVisibility(View.INVISIBLE);
                    this.finish();
                    return;
                }else if( action.equals( AuthAction.REGISTER )){
                    SettingsOptions.saveUser(jsonResponse.getJSONObject("user"));
                    progressBar.setVisibility(View.INVISIBLE);
                    this.finish();
                    return;
                }
            }
        } catch (JSONException e) {
            // handle exception
            if( action == AuthAction.FORGOT ){
                alertMessage="Invalid email. Please enter a valid user account email.";
            }else {
                alertMessage = alertMessage + " Please try again later.";
            }
        }

        progressBar.setVisibility(View.INVISIBLE);
        // display an alert if anything else happened
        showAlert( alertMessage, completeOnDismiss );
    }

    /**
     * The Ok handler decides what happens next: it finishes the screen when finishOnDismiss is
     * set, and otherwise clears authTask so the user can submit again.
     */
    private void showAlert( final String message, final boolean finishOnDismiss ){

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle("ExampleApp");
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if( finishOnDismiss ){
                    cancelAndFinish();
                }else{
                    authTask = null;
                }
            }
        });
        dialogBuilder.show();
    }

    /**
     * Views route their clicks here. The two switch buttons move the tab strip, whose listener
     * then moves the pager.
     */
    public void doAction(View view) {
        Log.d("AccessActivity", "doAction: " + view.getId() );
        switch( view.getId() ){
            case R.id.email_sign_in_button:
                submitLogin(false);
                break;
            case R.id.email_forgot_button:
                submitLogin(true);
                break;
            case R.id.registration_button:
                submitRegistration();
                break;
            case R.id.switch_to_login_button:
                tabLayout.getTabAt(1).select();
                break;
            case R.id.switch_to_register_button:
                tabLayout.getTabAt(0).select();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);
        setTitle("ACCOUNT");

        progressBar = findViewById( R.id.progressbar );

        // Setup Tabs

        tabLayout = findViewById(R.id.tab_layout);
        // The tab order fixes the position numbers used everywhere else: 0 is Signup and 1 is Log
        // in.
        tabLayout.setSelectedTabIndicatorColor( getResources().getColor(R.color.colorSpotLight) );
        tabLayout.addTab(tabLayout.newTab().setText("Signup"));
        tabLayout.addTab(tabLayout.newTab().setText("Log in"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        pager = findViewById(R.id.pager);
        pagerAdapter = new AccessActivity.TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        pager.setAdapter(pagerAdapter);

        // The two listeners keep the tab strip and the pager in step in both directions: swiping
        // updates the selected tab, and selecting a tab changes the page.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // The launching intent picks the starting tab: type "login", in any case, opens Log in,
        // and any other value opens Signup.
        String activity = this.getIntent().getStringExtra("type");
        if( activity.equalsIgnoreCase("login")){
            tabLayout.getTabAt(1).select();
        }else{
            tabLayout.getTabAt(0).select();
        }

    }


    /**
     * Keeps its own position-to-fragment map so the activity can reach the live page fragment.
     * Entries are added on creation or restore and removed in destroyItem.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int tabCount;
        private HashMap<Integer, Fragment> fragments = new HashMap <> ();

        public TabPagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.tabCount = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null. getCount limits the pager to the tab
            // count, which is 2.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new RegisterFragment();
                    fragments.put( 0, fragment );
                    return fragment;
                case 1:
                    fragment = new LoginFragment();
                    fragments.put( 1, fragment );
                    return fragment;
            }
            return fragment;
        }

        /**
         * Also holds the fragments that the pager restores after a recreation, which it does
         * without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put( position, fragment );
            return fragment;
        }

        public Fragment getExistingFragment( int position ) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }
    }
}
