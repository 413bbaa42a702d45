/* Stand-in for Google Play services (not served here): written from this app's calls only.
 * See README.md. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the values set on it and logs each hit with them; nothing is sent anywhere.
 */
public class Tracker {
    private final Map<String, String> values = new HashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(values);
        all.putAll(hit);
        Log.v("Tracker", all.toString());
    }
}
