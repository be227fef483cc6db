package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served, an analytics service): it keeps the logged events
 * in memory instead of sending them.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> names = new ArrayList<>();
    private final List<Bundle> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * This only appends to in-memory lists, where the real FirebaseAnalytics uploads the event.
     */
    public void logEvent(String name, Bundle params) {
        names.add(name);
        events.add(params);
    }

    public List<String> getLoggedNames() {
        return names;
    }

    public List<Bundle> getLoggedEvents() {
        return events;
    }
}
