/*
 * The activation panel's remote commands. prefs is the "evo_remote_refresh" file where
 * RemoteReloadActivity keeps the last applied command and its ack; request posts to the panel,
 * with the device identity, as KaserLogin posts; json is a capped GET of a JSON object; active is
 * the active playlist id. watch registers, once per application, the command poll: while one of
 * the app's activities is resumed it posts the ack to "/activation/commands" every
 * RemoteSyncFix.commandsDelay(), skips that poll while the player (or a reload) is in front, and
 * starts RemoteReloadActivity with the command's seq for a "reload" command newer than the
 * applied one.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldetor.fix.activation.RemoteSyncFix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class RemoteSync implements Application.ActivityLifecycleCallbacks, Runnable {
    private static RemoteSync poll;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Application app;
    /** The resumed activity, or null while none of the app's activities is in front. */
    private Activity front;
    private boolean scheduled;

    private RemoteSync(Application app) { this.app = app; }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("evo_remote_refresh", Context.MODE_PRIVATE);
    }

    /**
     * Posts body with the device identity to the activation panel as KaserLogin posts; the answer
     * is returned only for HTTP 200 with "ok": true.
     */
    public static JSONObject request(Context context, String path, JSONObject body) throws Exception {
        JSONObject identity = ActivationActivity.identity(context);
        for (Iterator<String> keys = identity.keys(); keys.hasNext(); ) {
            String key = keys.next(); body.put(key, identity.get(key));
        }
        return KaserLogin.post(path, body);
    }

    /** GETs url with the given request headers (none when null); a larger body than maxBytes fails. */
    public static JSONObject json(URL url, Map<String, String> headers, int maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000); connection.setReadTimeout(12000); connection.setUseCaches(false);
            if (headers != null) for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (connection.getResponseCode() != 200) throw new Exception("http " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) {
                    if (output.size() + read > maxBytes) throw new Exception("too_large");
                    output.write(chunk, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String active(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.active", null);
    }

    /** Starts the command poll for the activity's application, once; call it from onCreate. */
    public static void watch(Activity activity) {
        if (poll != null && poll.app == activity.getApplication()) return;
        poll = new RemoteSync(activity.getApplication());
        poll.app.registerActivityLifecycleCallbacks(poll);
    }

    @Override public void run() {
        Activity activity = front;
        scheduled = activity != null;
        if (activity == null) return;
        main.postDelayed(this, RemoteSyncFix.commandsDelay());
        if (RemoteSyncFix.deferCommand(activity) || activity instanceof RemoteReloadActivity) return;
        new Thread(() -> {
            try {
                SharedPreferences state = prefs(app);
                JSONObject command = request(app, "/activation/commands", new JSONObject()
                        .put("activation", active(app)).put("ackSeq", state.getLong("ack_seq", 0))
                        .put("ackState", state.getString("ack_state", null))
                        .put("ackId", state.getString("ack_id", null))).optJSONObject("command");
                if (command != null && "reload".equals(command.optString("type"))
                        && command.optLong("seq") > state.getLong("applied_seq", 0))
                    main.post(() -> reload(command.optLong("seq")));
            } catch (Exception refused) {
                Log.i("EvoRefresh", "command poll failed: " + (refused instanceof KaserLogin.Failure
                        ? ((KaserLogin.Failure) refused).code : refused.toString()));
            }
        }, "kaser-remote-commands").start();
    }

    private void reload(long seq) {
        Activity activity = front;
        if (activity == null || RemoteSyncFix.deferCommand(activity) || activity instanceof RemoteReloadActivity) return;
        activity.startActivity(new Intent(activity, RemoteReloadActivity.class).putExtra("seq", seq));
    }

    @Override public void onActivityResumed(Activity activity) {
        front = activity;
        if (!scheduled) { scheduled = true; main.postDelayed(this, RemoteSyncFix.commandsDelay()); }
    }
    @Override public void onActivityPaused(Activity activity) { if (front == activity) front = null; }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
