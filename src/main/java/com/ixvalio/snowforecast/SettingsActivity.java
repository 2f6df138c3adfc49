/*
 * Shows and edits the app settings (units, notification sound, follow me, quick link, language)
 * and holds a hidden switch between staging and production. onCreate loads the saved values from
 * the default SharedPreferences into text views and registers five layouts for context menus.
 * onCreateContextMenu stores the view id in selectedViewId and builds options whose item ids
 * encode each choice. onContextItemSelected decodes the picked id against that same selectedViewId
 * and commits the value at once. doUnlockAction also writes selectedViewId and counts label taps
 * in magicSequence; the staging flag and credentials are saved only when leaving through
 * onBackPressed.
 */
package com.ixvalio.snowforecast;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import model.ForecastSettings;

public class SettingsActivity extends BaseActivity {

    /**
     * Saved forecast settings, loaded once in onCreate; quick-link menu item ids are indexes into
     * this list, so its order must stay the same between building the menu and handling the pick.
     */
    private ArrayList<ForecastSettings> quickLinks;

    /**
     * Id of the view last tapped or long-pressed, set by onCreateContextMenu and doUnlockAction
     * and read by onContextItemSelected to tell which menu a chosen item came from.
     */
    private int selectedViewId;

    /**
     * Tap counters for the sound, units, follow and link labels, in that order; a stage only
     * counts once every earlier counter has reached 5.
     */
    private int[] magicSequence = new int[]{0, 0, 0, 0};

    /**
     * Loaded from AppPreferences in onCreate, flipped by the tap sequence and written back in
     * onBackPressed.
     */
    private boolean domainIsStaging = false;

    private TextView stagingLabel;
    private EditText usernameInput;
    private EditText passwordInput;

    private TextView unitsText;
    private TextView soundText;
    private TextView followText;
    private TextView linkText;
    private TextView languageText;

    /**
     * Sets both the JVM default locale and the base context's resource configuration, so strings
     * loaded after recreate() come from the chosen language's resources, e.g. "de".
     */
    private void applyLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Gives the fixed English words shown in the sound and follow rows, unlike the R.string.on/off
     * entries used in the menus.
     */
    private String fromBoolean(boolean on) {
        String state = "off";
        if (on) {
            state = "on";
        }
        return state;
    }

    /**
     * Credentials are filled from AppPreferences only in staging mode and cleared otherwise, so
     * after switching back to production the fields are empty and onBackPressed does not save
     * them.
     */
    private void updateStagingViews() {
        if (domainIsStaging) {
            usernameInput.setText(AppPreferences.getInstance().getStagingUsername());
            passwordInput.setText(AppPreferences.getInstance().getStagingPassword());
        } else {
            usernameInput.setText("");
            passwordInput.setText("");
        }

        stagingLabel.setVisibility(domainIsStaging ? View.VISIBLE : View.INVISIBLE);
        passwordInput.setVisibility(domainIsStaging ? View.VISIBLE : View.INVISIBLE);
        usernameInput.setVisibility(domainIsStaging ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Opens the context menu registered for the given view, which leads to onCreateContextMenu
     * being called with that view.
     */
    public void doAction(View view) {
        openContextMenu(view);
    }

    // Hidden tap sequence on the labels (sound, units, follow, link; five taps each) toggles the staging domain.
    public void doUnlockAction(View view) {
        selectedViewId = view.getId();

        switch (selectedViewId) {
            // Units is the second stage: it only counts after five or more sound taps, otherwise
            // the whole sequence starts over.
            case R.id.lbl_units:
                if (magicSequence[0] >= 5) {
                    magicSequence[1]++;
                    magicSequence[2] = 0;
                    magicSequence[3] = 0;
                } else {
                    magicSequence[0] = 0;
                    magicSequence[1] = 0;
                    magicSequence[2] = 0;
                    magicSequence[3] = 0;
                }
                break;
            // Sound is the first stage and always counts, but each sound tap throws away progress
            // in the later stages.
            case R.id.lbl_sound:
                magicSequence[0]++;
                magicSequence[1] = 0;
                magicSequence[2] = 0;
                magicSequence[3] = 0;
                break;
            // Follow counts only once sound and units each have at least five taps.
            case R.id.lbl_follow:
                if (magicSequence[0] >= 5 && magicSequence[1] >= 5) {
                    magicSequence[2]++;
                    magicSequence[3] = 0;
                } else {
                    magicSequence[0] = 0;
                    magicSequence[1] = 0;
                    magicSequence[2] = 0;
                    magicSequence[3] = 0;
                }
                break;
            case R.id.lbl_link:
                if (magicSequence[0] >= 5 && magicSequence[1] >= 5 && magicSequence[2] >= 5) {
                    magicSequence[3]++;
                    // Example: five taps each on sound, units, follow and link bring the counters
                    // to 5,5,5,5 on the last link tap; all reset to zero and the flag flips, and
                    // repeating the sequence flips it back.
                    if (magicSequence[3] >= 5) {
                        magicSequence[0] = 0;
                        magicSequence[1] = 0;
                        magicSequence[2] = 0;
                        magicSequence[3] = 0;
                        domainIsStaging = !domainIsStaging;

                        updateStagingViews();

                        Toast.makeText(this, domainIsStaging ? "App set to STAGING" : "App set to PRODUCTION", Toast.LENGTH_LONG).show();
                    }
                } else {
                    magicSequence[0] = 0;
                    magicSequence[1] = 0;
                    magicSequence[2] = 0;
                    magicSequence[3] = 0;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In staging mode an empty username or password returns early, which keeps the screen open
        // and saves nothing, not even the staging flag.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
        SharedPreferences.Editor editor = preferences.edit();

        if (domainIsStaging) {
            String username = usernameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();

            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please first set a staging username and password.", Toast.LENGTH_LONG).show();
                return;
            }

            // Writes both the in-memory AppPreferences values and the SharedPreferences keys, so
            // the current session and later launches see the same credentials.
            AppPreferences.getInstance().setStagingUsername(username);
            AppPreferences.getInstance().setStagingPassword(password);

            editor.putString("stagingUn", username);
            editor.putString("stagingPw", password);
        }

        AppPreferences.getInstance().setDomainIsStaging(domainIsStaging);
        editor.putBoolean("domainIsStaging", domainIsStaging);
        // commit() writes synchronously, so the values are stored before super.onBackPressed()
        // runs.
        editor.commit();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("SettingsActivity", "onContextItemSelected: " + selectedViewId);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        // The img_ and txt_ ids are also listed, but an id that matches no case (such as a lbl_
        // id) changes nothing and still commits an empty editor.
        switch (selectedViewId) {
            case R.id.img_units:
            case R.id.ll_units:
            case R.id.txt_units:
                Log.d("SettingsActivity", "onContextItemSelected: " + item.getItemId());
                // Item ids are enum ordinals set in onCreateContextMenu, so values()[id] maps back
                // to the same constant, e.g. the imperial entry's ordinal gives imperial.
                SettingsOptions.Units unit = SettingsOptions.Units.values()[item.getItemId()];
                Log.d("SettingsActivity", "onContextItemSelected: " + unit.getDisplayName());
                unitsText.setText(unit.getDisplayName());
                editor.putString(AppPreferences.KEY_UNITS, unit.name());
                break;
            case R.id.img_sound:
            case R.id.ll_sound:
            case R.id.txt_sound:
                // Menu ids use 1 for on and 0 for off.
                boolean sound = item.getItemId() == 1;
                soundText.setText(fromBoolean(sound));
                editor.putBoolean(AppPreferences.KEY_SOUND, sound);
                break;
            case R.id.img_language:
            case R.id.ll_language:
            case R.id.txt_language:
                SettingsOptions.Language lang = SettingsOptions.Language.values()[item.getItemId()];
                Log.d("SettingsActivity", "onContextItemSelectedx: " + lang.name() + " " + lang.getDisplayName(this) + " " + Locale.getDefault().getLanguage());
                languageText.setText(lang.getDisplayName(this));
                editor.putString(AppPreferences.KEY_LANGUAGE, lang.name());
                Log.d("SettingsActivity", "onContextItemSelectedz: " + lang.name() + "  " + Locale.getDefault().getLanguage() + "  ");
                // Only an actual change of language sets the changed flag, applies the locale and
                // recreates the screen; picking the current language just stores it.
                if (!Locale.getDefault().getLanguage().equals(new Locale(lang.name()).getLanguage())) {
                    editor.putBoolean(AppPreferences.KEY_LANGUAGE_CHANGED, true);
                    applyLocale(lang.name());
                    recreate();
                }
                break;
            case R.id.img_follow:
            case R.id.ll_follow:
            case R.id.txt_follow:
                boolean follow = item.getItemId() == 1;
                followText.setText(fromBoolean(follow));
                editor.putBoolean(AppPreferences.KEY_FOLLOW_ME, follow);
                break;
            case R.id.img_link:
            case R.id.ll_link:
            case R.id.txt_link:
                // Id -1 is the "none" entry and any other id indexes quickLinks; the stored value
                // is the location id, or -1 for none, which matches the default read in onCreate.
                if (item.getItemId() > -1) {
                    linkText.setText(quickLinks.get(item.getItemId()).getLocation().getName());
                    editor.putLong(AppPreferences.KEY_QUICK_LINK, quickLinks.get(item.getItemId()).getLocation().getId());
                } else {
                    linkText.setText(R.string.none);
                    editor.putLong(AppPreferences.KEY_QUICK_LINK, -1);
                }
                break;
        }
        Log.d("SettingsActivity", "onContextItemSelected: commit");
        editor.commit();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setTitle(getString(R.string.settings).toUpperCase());

        // Loaded before the views are filled, because the link row is enabled or disabled
        // depending on whether this list is empty.
        quickLinks = AppPreferences.getInstance().getAllForecastSettings();

        unitsText = findViewById(R.id.txt_units);
        soundText = findViewById(R.id.txt_sound);
        followText = findViewById(R.id.txt_follow);
        linkText = findViewById(R.id.txt_link);
        languageText = findViewById(R.id.txt_language);

        stagingLabel = findViewById(R.id.lbl_staging);
        usernameInput = findViewById(R.id.txt_username);
        passwordInput = findViewById(R.id.txt_pw);

        // Only the ll_ layouts are registered, so onCreateContextMenu receives ll_ ids.
        LinearLayout followLayout = findViewById(R.id.ll_follow);
        registerForContextMenu(followLayout);

        LinearLayout linkLayout = findViewById(R.id.ll_link);
        registerForContextMenu(linkLayout);

        LinearLayout soundLayout = findViewById(R.id.ll_sound);
        registerForContextMenu(soundLayout);

        LinearLayout unitsLayout = findViewById(R.id.ll_units);
        registerForContextMenu(unitsLayout);

        LinearLayout languageLayout = findViewById(R.id.ll_language);
        registerForContextMenu(languageLayout);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getInstance());

        // valueOf throws IllegalArgumentException if the stored string is not a Units constant
        // name; the fallback is the default units' name.
        SettingsOptions.Units u = SettingsOptions.Units.valueOf(preferences.getString(AppPreferences.KEY_UNITS, SettingsOptions.getDefaultUnits().name()));
        unitsText.setText(u.getDisplayName());

        String lang = preferences.getString(AppPreferences.KEY_LANGUAGE, Locale.getDefault().getLanguage());
        // The override looks at the device default language, not the stored value: a stored "de"
        // on a device whose default is "fr" is replaced with "en".
        if (!Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage()) && !Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage())) {
            lang = new Locale("en").getLanguage();
        }

        // Only "en" and "de" have their own labels, and anything else shows the English label.
        switch (lang) {
            case "en":
                languageText.setText(getString(R.string.en));
                break;
            case "de":
                languageText.setText(getString(R.string.de));
                break;
            default:
                languageText.setText(getString(R.string.en));
                break;
        }

        // Sound and follow both read as on when they were never set.
        boolean sound = preferences.getBoolean(AppPreferences.KEY_SOUND, true);
        soundText.setText(fromBoolean(sound));

        boolean follow = preferences.getBoolean(AppPreferences.KEY_FOLLOW_ME, true);
        followText.setText(fromBoolean(follow));

        long quickLinkId = preferences.getLong(AppPreferences.KEY_QUICK_LINK, -1);

        // With no saved forecasts the row shows none_available and is disabled; otherwise a stored
        // id that no longer resolves to a forecast shows none.
        if (quickLinks.size() > 0) {
            if (quickLinkId > -1) {
                if (AppPreferences.getInstance().getForecastSettings(quickLinkId) == null) {
                    linkText.setText(R.string.none);
                } else {
                    linkText.setText(AppPreferences.getInstance().getForecastSettings(quickLinkId).getLocation().getName());
                }
            } else {
                linkText.setText(R.string.none);
            }
            linkLayout.setEnabled(true);
        } else {
            linkText.setText(R.string.none_available);
            linkLayout.setEnabled(false);
        }

        domainIsStaging = AppPreferences.getInstance().isDomainStaging();
        updateStagingViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids carry the value that onContextItemSelected decodes: ordinals for units and
        // language, 1 or 0 for on and off, and -1 or a list index for the quick link. An order
        // argument of 1 keeps the second entry below the first.
        selectedViewId = v.getId();

        switch (selectedViewId) {
            case R.id.ll_units:
                menu.setHeaderTitle(getString(R.string.units));
                menu.add(Menu.NONE, SettingsOptions.Units.metric.ordinal(), Menu.NONE, "metric");
                menu.add(Menu.NONE, SettingsOptions.Units.imperial.ordinal(), 1, "imperial");
                break;
            case R.id.ll_sound:
                menu.setHeaderTitle(getString(R.string.notification_sound));
                menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.on));
                menu.add(Menu.NONE, 0, 1, getString(R.string.off));
                break;
            case R.id.ll_follow:
                menu.setHeaderTitle(getString(R.string.follow_me));
                menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.on));
                menu.add(Menu.NONE, 0, 1, getString(R.string.off));
                break;
            case R.id.ll_link:
                menu.setHeaderTitle(getString(R.string.quick_link));
                // With three saved forecasts the menu ids are -1 for none and then 0, 1, 2,
                // matching quickLinks indexes.
                menu.add(Menu.NONE, -1, Menu.NONE, getString(R.string.none));
                for (int index = 0; index < quickLinks.size(); index++) {
                    menu.add(Menu.NONE, index, Menu.NONE, quickLinks.get(index).getLocation().getName());
                }
                break;
            case R.id.ll_language:
                menu.setHeaderTitle(getString(R.string.language));
                menu.add(Menu.NONE, SettingsOptions.Language.en.ordinal(), Menu.NONE, SettingsOptions.Language.en.getDisplayName(this));
                menu.add(Menu.NONE, SettingsOptions.Language.de.ordinal(), 1, SettingsOptions.Language.de.getDisplayName(this));
                break;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
}
