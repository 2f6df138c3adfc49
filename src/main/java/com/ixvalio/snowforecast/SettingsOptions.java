/*
 * Holds the user's display choices as enums, with static helpers that turn stored values into text
 * for the screens. These cover unit conversion and rounding, default units from the device
 * country, dates in the default locale, coordinates with an optional address, and server URLs
 * built from string resources. It also writes the signed-in user to the default shared preferences
 * and then makes AppPreferences reload.
 */
package com.ixvalio.snowforecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's display options (units, language) and the helpers that format values, dates,
 * locations and server URLs with them.
 */
public class SettingsOptions {

    /**
     * Unit systems, and the units of a single value with their factor from the metric one (cm or
     * m).
     */
    public enum Units {
        metric("metric", 1f),
        imperial("imperial", 1f),
        cm("cm", 1f),
        /**
         * One inch is 2.54 cm, so the factor is about 0.3937, and 254 cm gives 100.
         */
        inches("in", 1f / 2.54f),
        m("m", 1f),
        /**
         * A metre is about 3.28084 feet, so a freezing level of 1500 m becomes about 4921 ft.
         */
        ft("ft", 3.28084f);

        private final String displayName;
        private final float factor;

        Units(String displayName, float factor) {
            this.displayName = displayName;
            this.factor = factor;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Converts a value given in cm (or m) to this unit, e.g. 254 cm to 100 inches.
         */
        public float fromMetric(float value) {
            return value * factor;
        }
    }

    public enum Language {
        en(R.string.en),
        de(R.string.de);

        private final int nameId;

        Language(int nameId) {
            this.nameId = nameId;
        }

        public String getDisplayName(Context context) {
            return context.getString(nameId);
        }
    }

    /**
     * Imperial in the countries that use it (US, GB, LR, MM), metric elsewhere.
     */
    public static Units getDefaultUnits() {
        String country = Locale.getDefault().getCountry();
        // Compares the country code of the default locale. A locale with no country gives an empty
        // code and so metric.
        return Arrays.asList("US", "GB", "LR", "MM").contains(country) ? Units.imperial : Units.metric;
    }

    /**
     * Stores the signed-in user that the server returned ({name, email, token, session_key}).
     */
    public static void saveUser(JSONObject user) throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SFLApplication.getAppContext());
        // The token is read with getString, so a user without one throws before commit and nothing
        // is stored. The other fields fall back to empty strings.
        preferences.edit()
                .putString(AppPreferences.KEY_USER_NAME, user.optString("name"))
                .putString(AppPreferences.KEY_USER_EMAIL, user.optString("email"))
                .putString(AppPreferences.KEY_USER_TOKEN, user.getString("token"))
                .putString(AppPreferences.KEY_SESSION_KEY, user.optString("session_key"))
                .commit();
        // commit writes synchronously, so this reload already sees the new user.
        AppPreferences.getInstance().init();
    }

    /**
     * Formats a *_url string resource, whose first argument is the server's base URL, with args.
     */
    public static String buildUrl(int resId, Object... args) {
        // Slot 0 takes the base URL and the args move up one place. For example, args (42) give
        // {base, 42}, so the resource's second placeholder receives 42.
        Object[] all = new Object[args.length + 1];
        all[0] = AppPreferences.getInstance().getApiClient().url("").toString();
        System.arraycopy(args, 0, all, 1, args.length);
        return SFLApplication.getAppContext().getString(resId, all);
    }

    /**
     * Formats in the default locale: the date in medium style and, when asked for, the time in
     * short style.
     */
    public static String formatDate(Date date, boolean withTime) {
        DateFormat format = withTime
                ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        return format.format(date);
    }

    /**
     * The coordinates, then the three-word address in bold on a second line when there is one.
     */
    public static CharSequence formatLocation(Context context, Location location, String address) {
        SpannableStringBuilder text = new SpannableStringBuilder(context.getString(R.string.location_format,
                location.getLatitude(), location.getLongitude()));
        if (address != null && !address.isEmpty()) {
            text.append("\n");
            // The span starts after the line break, so only the "///" prefix and the address are
            // bold.
            int start = text.length();
            text.append("///").append(address);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * A value given in cm (or m), shown rounded in the given unit, e.g. 35 cm as "14in".
     */
    public static String formatValue(Number value, Units units) {
        // Converts before rounding: 35 cm in inches is 13.78, which rounds to 14 and is shown as
        // "14in".
        return Math.round(units.fromMetric(value.floatValue())) + units.getDisplayName();
    }
}
