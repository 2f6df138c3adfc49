/*
 * Built by ResortLoader from one user resort entry sent by the server. It holds the alert switches
 * the user edits and the resort's conditions, which are read once and never change. Edits go back
 * to the server through toSubscription, while the conditions are shown through getters that
 * convert them to the chosen units.
 */
package model;

import androidx.core.util.Pair;

import com.ixvalio.snowforecast.SettingsOptions;
import com.ixvalio.snowforecast.SettingsOptions.Units;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's alert settings for one of their resorts, with its latest conditions (depths and snow
 * in cm, freezing level in m; each may be missing).
 */
public class ForecastSettings {

    private final Spot spot;
    private boolean alerts;
    private boolean days3;
    private boolean days3to6;
    private boolean days6to9;
    private boolean snowing;
    /**
     * Kept only locally: it is never read from the JSON and never written by toSubscription.
     */
    private boolean downloaded;
    private final Integer upperDepth;
    private final Integer lowerDepth;
    private final Float lastSnow;
    private final Float nextThreeDaysSnow;
    private final Float freezingLevel;

    /**
     * json is a user resort of the server ({alerts, days3, ..., conditions}); an empty one gives
     * alerts off and no conditions.
     */
    public ForecastSettings(Spot spot, JSONObject json) {
        this.spot = spot;
        // optBoolean gives false for a key that is missing or not a boolean.
        alerts = json.optBoolean("alerts");
        days3 = json.optBoolean("days3");
        days3to6 = json.optBoolean("days3to6");
        days6to9 = json.optBoolean("days6to9");
        snowing = json.optBoolean("snowing");
        JSONObject conditions = json.optJSONObject("conditions");
        // A missing conditions object is treated as empty, so every condition below becomes null.
        if (conditions == null) {
            conditions = new JSONObject();
        }
        // isNull is true both for an absent key and for a JSON null, so either case gives null
        // rather than 0.
        upperDepth = conditions.isNull("upper_depth") ? null : conditions.optInt("upper_depth");
        lowerDepth = conditions.isNull("lower_depth") ? null : conditions.optInt("lower_depth");
        lastSnow = conditions.isNull("last_snow") ? null : (float) conditions.optDouble("last_snow");
        nextThreeDaysSnow = conditions.isNull("next_3_days") ? null : (float) conditions.optDouble("next_3_days");
        freezingLevel = conditions.isNull("freezing_level") ? null : (float) conditions.optDouble("freezing_level");
    }

    public Spot getSpot() {
        return spot;
    }

    /**
     * The spot itself: the quick link is chosen and stored by it.
     */
    public Spot getLocation() {
        return spot;
    }

    public boolean isAlerts() {
        return alerts;
    }

    public void setAlerts(boolean alerts) {
        this.alerts = alerts;
    }

    public boolean isDays3() {
        return days3;
    }

    public void setDays3(boolean days3) {
        this.days3 = days3;
    }

    public boolean isDays3to6() {
        return days3to6;
    }

    public void setDays3to6(boolean days3to6) {
        this.days3to6 = days3to6;
    }

    public boolean isDays6to9() {
        return days6to9;
    }

    public void setDays6to9(boolean days6to9) {
        this.days6to9 = days6to9;
    }

    public boolean isSnowing() {
        return snowing;
    }

    public void setSnowing(boolean snowing) {
        this.snowing = snowing;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public Integer getUpperDepth() {
        return upperDepth;
    }

    public Integer getLowerDepth() {
        return lowerDepth;
    }

    public Pair<Float, String> getLastSnow(Units units) {
        return inUnits(lastSnow, units);
    }

    public Pair<Float, String> getNextThreeDaysSnow(Units units) {
        return inUnits(nextThreeDaysSnow, units);
    }

    public Pair<Float, String> getFreezingLevel(Units units) {
        return inUnits(freezingLevel, units);
    }

    /**
     * The subscription entry sent to /api/alert_subscriptions.
     */
    public JSONObject toSubscription() throws JSONException {
        // Uses the same key names the constructor reads, so an entry read and sent back keeps its
        // switches.
        JSONObject json = new JSONObject();
        json.put("spot_id", spot.getId());
        json.put("alerts", alerts);
        json.put("days3", days3);
        json.put("days3to6", days3to6);
        json.put("days6to9", days6to9);
        json.put("snowing", snowing);
        return json;
    }

    /**
     * Returns the converted number and its rounded text, or null when the condition is missing.
     * For example, a freezing level of 1500 m in ft gives (4921.26, "4921ft").
     */
    private static Pair<Float, String> inUnits(Float metricValue, Units units) {
        if (metricValue == null) {
            return null;
        }
        // formatValue takes the metric value and converts it itself, so both halves come from the
        // same input.
        return new Pair<>(units.fromMetric(metricValue), SettingsOptions.formatValue(metricValue, units));
    }
}
