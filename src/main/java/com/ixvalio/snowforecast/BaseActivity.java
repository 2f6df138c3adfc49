/*
 * Sets the saved language as the default locale and in the resource configuration before
 * super.onCreate, so every screen extending this one inflates in that language. With no saved
 * language, the system locale stays.
 */
package com.ixvalio.snowforecast;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of every screen: applies the language chosen in the settings before the screen inflates.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString(AppPreferences.KEY_LANGUAGE, null);
        if (lang != null) {
            // Locale.setDefault changes the default for the whole process, not just this screen.
            Locale.setDefault(new Locale(lang));
            Configuration config = getResources().getConfiguration();
            config.setLocale(Locale.getDefault());
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
    }
}
