// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (an analytics
// service): keeps the events logged in this application instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final Context appContext;
    private final List<LoggedEvent> events = new ArrayList<>();

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new application context gets a fresh instance here; the real instance lasts for the
        // whole process.
        if (instance == null || instance.appContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Every event is kept here; the real service drops events with invalid or reserved names.
        events.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** Test hook: the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
