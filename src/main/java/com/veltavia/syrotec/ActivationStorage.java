/*
 * The stored activation profiles: one JSON array of playlists (id, name, username, password, host,
 * hostName, expDate, status, maxConnections, lastSync, liveCount, movieCount, seriesCount) kept in
 * the "FlutterSecureStorage" preferences under "playlists". An instance works until it is closed;
 * ActivationActivity holds one open while a sign-in may still write to it.
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.content.SharedPreferences;

public final class ActivationStorage implements AutoCloseable {
    private static final String KEY = "playlists";
    private volatile SharedPreferences prefs;

    public ActivationStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE);
    }

    /** The JSON array text, or null when nothing is stored. */
    public String read() {
        return open().getString(KEY, null);
    }

    public void write(String json) {
        if (!open().edit().putString(KEY, json).commit()) throw new IllegalStateException("storage");
    }

    @Override public void close() {
        prefs = null;
    }

    private SharedPreferences open() {
        SharedPreferences current = prefs;
        if (current == null) throw new IllegalStateException("storage closed");
        return current;
    }
}
