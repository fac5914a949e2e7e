/*
 * The launcher: the device activation and sign-in screen. onCreate shows the intro (or a plain
 * background), derives the device MAC once and keeps it, and starts init on a worker thread. init
 * lets a stored activation that the panel still accepts (ActivationFix.preflight) open the app at
 * once; otherwise it gets the device identity from the panel and registers it (kaserFixRegister,
 * through ActivationFix.register), then shows the sign-in screen, or the not-ready screen that
 * InitRetry retries. kaserAuthenticate signs in on the caller's thread and stores what the panel
 * accepted: the playlist in ActivationStorage, "flutter.active" and the session epoch. The device
 * identity is kept in the "adam_activation" preferences.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldetor.fix.Reflect;
import com.raldetor.fix.activation.ActivationFix;
import com.raldetor.fix.activation.InitRetry;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationActivity extends Activity {
    private static final String TAG = "AdamActivation";
    private static final String DEVICE = "adam_activation";
    private String mac;
    private ActivationStorage storage;
    /** Set by kaserFixRegister once the identity is fetched and registered; init reads it. */
    private volatile boolean registered;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        KaserLoginBuild.read(this);
        KaserLogin.opening(this);
        mac = mac();
        storage = new ActivationStorage(this);
        init();
    }

    @Override protected void onDestroy() {
        ActivationFix.destroyed(this);
        // A sign-in still running on its thread may write to the storage, so it closes later.
        ActivationFix.closeStorageLater(storage);
        super.onDestroy();
    }

    /** The MAC shown on the device card: derived once from ANDROID_ID (else a random seed), then kept. */
    private String mac() {
        SharedPreferences device = getSharedPreferences(DEVICE, MODE_PRIVATE);
        String kept = device.getString("mac", null);
        if (kept != null) return kept;
        String seed = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (seed == null) seed = UUID.randomUUID().toString();
        long bits = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
        StringBuilder mac = new StringBuilder();
        for (int index = 0; index < 6; index++) {
            int octet = (int) (bits >>> (40 - 8 * index)) & 0xff;
            // The first octet is marked locally administered and unicast.
            if (index == 0) octet = (octet & 0xfc) | 0x02;
            mac.append(index == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", octet));
        }
        device.edit().putString("mac", mac.toString()).apply();
        return mac.toString();
    }

    private void init() {
        new Thread(() -> {
            String active = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).getString("flutter.active", "");
            boolean stored = !getIntent().getBooleanExtra("activation_recovery", false)
                    && !ActivationSession.manualRequired(this) && Reflect.matches(active, "es-[a-f0-9]{32}");
            boolean launch = stored && !ActivationFix.preflight(this, active);
            registered = false;
            // With a usable stored activation this registers in the background.
            ActivationFix.register(this);
            if (launch) {
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) kaserLaunch(); });
                return;
            }
            ActivationFix.beforeLogin(this);
            if (registered) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    InitRetry.settled(this);
                    KaserLogin.show(this, mac, true);
                });
            } else {
                ActivationFix.beforeFailure(this);
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) InitRetry.failed(this, mac); });
            }
        }, "kaser-init").start();
    }

    /** Gets the device identity from the panel and registers it. Runs on a worker thread. */
    public void kaserFixRegister() throws Exception {
        try {
            JSONObject answer = request("/activation/identity", identity(this), false);
            if (!getSharedPreferences(DEVICE, MODE_PRIVATE).edit().putString("deviceId", answer.getString("deviceId"))
                    .putString("token", answer.getString("token"))
                    .putString("identityKey", answer.getString("identityKey")).commit())
                throw new IllegalStateException("identity");
            request("/activation/register", identity(this), false);
            registered = true;
        } catch (Exception exception) {
            Log.w(TAG, "device registration failed", exception);
            throw exception;
        }
    }

    public boolean kaserFixRetryInit() {
        init();
        return true;
    }

    public TextView kaserFixStatusView() {
        View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        return content instanceof KaserLoginScene ? ((KaserLoginScene) content).status : null;
    }

    public boolean kaserFixArabic() {
        return KaserLoginStrings.arabic(this);
    }

    public static Bitmap kaserFixSceneArt(Activity activity) {
        return KaserLoginScene.Art.clearPrintedLetters(KaserLoginScene.asset(activity, "kaser/signin-scene.jpg"));
    }

    public static Bitmap kaserFixAsset(Activity activity, String path) {
        return KaserLoginScene.asset(activity, path);
    }

    /**
     * Signs in on the caller's thread (KaserLogin.login reads that thread's pickup context) and
     * stores the accepted playlist as the active one, the way RemoteReloadActivity stores a reload.
     */
    void kaserAuthenticate(String user, String password, boolean backgroundPickup) throws Exception {
        ActivationFix.authBegin();
        try {
            SharedPreferences device = getSharedPreferences(DEVICE, MODE_PRIVATE);
            JSONObject response = KaserLogin.login(device.getString("deviceId", null), mac, device.getString("token", null),
                    device.getString("identityKey", null), user, password, backgroundPickup);
            JSONObject playlist = response.getJSONObject("playlist"), info = response.getJSONObject("userInfo");
            String id = playlist.getString("id"), old = storage.read();
            JSONArray list = new JSONArray(old == null ? "[]" : old);
            JSONObject item = new JSONObject().put("id", id).put("name", playlist.optString("name"))
                    .put("username", playlist.getString("username")).put("password", playlist.getString("password"))
                    .put("host", playlist.getString("host")).put("hostName", playlist.optString("hostName"))
                    .put("expDate", info.optLong("exp_date", 0)).put("status", info.optString("status"))
                    .put("maxConnections", info.optLong("max_connections", 1)).put("lastSync", 0)
                    .put("liveCount", 0).put("movieCount", 0).put("seriesCount", 0);
            int index = 0;
            while (index < list.length() && !id.equals(list.getJSONObject(index).optString("id"))) index++;
            list.put(index, item);
            storage.write(list.toString());
            if (!getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).edit()
                    .putString("flutter.active", id).remove("flutter.playlists").commit())
                throw new IllegalStateException("select");
            ActivationSession.accepted(this, id, playlist.getLong("sessionEpoch"));
        } finally {
            ActivationFix.authEnd();
        }
    }

    void kaserLaunch() {
        startActivity(new Intent().setClassName(this, "com.syrotec.app.MainActivity"));
        finish();
    }

    /** The identity body every panel request carries; values not yet known are left out. */
    static JSONObject identity(Context context) throws JSONException {
        SharedPreferences device = context.getSharedPreferences(DEVICE, MODE_PRIVATE);
        JSONObject body = new JSONObject().put("deviceId", device.getString("deviceId", null))
                .put("mac", device.getString("mac", null)).put("token", device.getString("token", null))
                .put("identityKey", device.getString("identityKey", null)).put("hostProtocol", 1)
                .put("platform", "android");
        KaserLoginBuild.add(body);
        return body;
    }

    /**
     * Posts to the panel as KaserLogin.post does, with timeouts through ActivationFix's hooks (the
     * session ones for preflight). HTTP 200 with "ok": true returns the answer; else Failure.
     */
    static JSONObject request(String path, JSONObject body, boolean session) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(KaserLogin.panel(KaserLogin.PANEL) + path).openConnection();
        if (session) {
            ActivationFix.sessionConnectTimeout(connection, 10_000); ActivationFix.sessionReadTimeout(connection, 15_000);
        } else {
            ActivationFix.activationConnectTimeout(connection, 10_000); ActivationFix.activationReadTimeout(connection, 15_000);
        }
        return KaserLogin.exchange(connection, body);
    }
}
