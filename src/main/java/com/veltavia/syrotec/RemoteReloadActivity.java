/*
 * Refreshes one remotely requested playlist on a background thread, then starts
 * EvoRestartActivity. The worker runs refresh, which fetches the playlist for the intent's
 * sequence number, checks the subscription against the playlist's own host, fetches again to
 * confirm the key fields did not change, and merges the entry into stored lists. On success the UI
 * thread calls openMain, which waits for onResume if the activity is paused. On failure the
 * sequence is recorded as failed and a back button is shown.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldetor.fix.Reflect;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteReloadActivity extends Activity {
  /**
   * A single thread keeps refresh off the UI thread; onDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private long seq;
  private TextView status;
  private Button back;
  /**
   * finished gates the back key, launchPending holds a success that arrived while paused, and
   * launchStarted stops a second startActivity.
   */
  private boolean finished, kaserFixFailed, resumed, launchPending, launchStarted;

  @Override public void onCreate(Bundle state) {
    // A missing extra leaves seq at 0, which refresh rejects at once.
    super.onCreate(state); seq = getIntent().getLongExtra("seq", 0); LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(48, 32, 48, 32);
    root.setBackgroundColor(Color.rgb(12, 18, 29)); status = new TextView(this);
    status.setTextColor(Color.WHITE); status.setTextSize(22); status.setGravity(Gravity.CENTER);
    OriginalLabels.reload(status, "جارٍ تحديث التطبيق وتحميل القائمة…");
    root.addView(status); root.addView(new ProgressBar(this)); back = new Button(this);
    OriginalLabels.reload(back, "العودة"); back.setVisibility(View.GONE);
    back.setOnClickListener(v -> kaserFixBack()); root.addView(back); setContentView(root);
    worker.execute(() -> {
      // openMain runs on the UI thread because it reads lifecycle flags and touches views.
      try { refresh(); runOnUiThread(() -> { finished = true; openMain(); }); }
      catch (Exception ignored) {
        // Even a failure records seq as applied and acknowledged, with state failed; commit writes
        // synchronously.
        RemoteSync.prefs(this).edit().putLong("applied_seq", seq).putLong("ack_seq", seq)
            .putString("ack_state", "failed").commit();
        runOnUiThread(() -> { if (isFinishing()) return; finished = true;
          // Child 1 is the ProgressBar, added right after status.
          kaserFixFailed = true; root.getChildAt(1).setVisibility(View.GONE);
          OriginalLabels.reload(status, "تعذر تحديث القائمة الآن. بياناتك السابقة محفوظة؛ يمكنك العودة والمحاولة من اللوحة لاحقًا.");
          back.setVisibility(View.VISIBLE); back.requestFocus(); });
      }
    });
  }

  private void refresh() throws Exception {
    if (seq < 1) throw new Exception("command");
    JSONObject p = RemoteSync.request(this, "/activation/refresh",
        new JSONObject().put("seq", seq)).getJSONObject("playlist");
    String id = p.getString("id"), host = p.getString("host");
    // The id must be "es-" plus 32 lowercase hex characters, per the pattern given.
    if (!Reflect.matches(id, "es-[a-f0-9]{32}")) throw new Exception("playlist");
    URL m = new URL(host);
    // Only http or https hosts without user info are accepted.
    if ((!m.getProtocol().equals("https") && !m.getProtocol().equals("http"))
        || m.getUserInfo() != null) throw new Exception("host");
    URL api = new URL(Reflect.replaceAll(host, "/+$", "") + "/player_api.php?username="
        + URLEncoder.encode(p.getString("username"), "UTF-8") + "&password="
        + URLEncoder.encode(p.getString("password"), "UTF-8"));
    JSONObject info = RemoteSync.json(api, null, 256 * 1024).getJSONObject("user_info");
    long exp = info.optLong("exp_date", 0);
    // exp is in epoch seconds and 0 means no expiry; exp 1000 with now at 2000 s is rejected.
    if (info.optInt("auth", 0) != 1 || !"Active".equalsIgnoreCase(info.optString("status"))
        || (exp > 0 && exp <= System.currentTimeMillis() / 1000))
      throw new Exception("subscription");
    JSONObject fresh = RemoteSync.request(this, "/activation/refresh",
        new JSONObject().put("seq", seq)).getJSONObject("playlist");
    String[] stable = {"id", "host", "username", "password", "sessionEpoch"};
    // Each stable field is compared as a string, and any difference aborts before storage is
    // written; a key missing from either object throws.
    for (String key : stable) if (!p.get(key).toString().equals(fresh.get(key).toString())) throw new Exception("changed");
    SharedPreferences flutter = getSharedPreferences("FlutterSharedPreferences", 0);
    // Old values are captured before any write so the catch below can restore them.
    String oldActive = RemoteSync.active(this), oldList = flutter.getString("flutter.playlists", "[]");
    String oldCode = flutter.getString("flutter.code", null);
    try (ActivationStorage store = new ActivationStorage(this)) {
      String oldStore = store.read(); JSONArray list = new JSONArray(oldStore == null ? "[]" : oldStore);
      JSONArray previous = new JSONArray(oldList);
      // Entries from the previous Flutter list are added only when their id is not already in the
      // store list.
      for (int i = 0; i < previous.length(); i++) {
        JSONObject old = previous.getJSONObject(i); boolean same = false;
        for (int n = 0; n < list.length(); n++) if (old.optString("id").equals(list.getJSONObject(n).optString("id"))) same = true;
        if (!same) list.put(old);
      }
      // Sync time and content counts start at 0 for the new entry.
      JSONObject item = new JSONObject().put("id", id).put("name", p.getString("name"))
          .put("username", p.getString("username")).put("password", p.getString("password"))
          .put("host", host).put("hostName", p.getString("hostName"))
          .put("expDate", info.optLong("exp_date", 0)).put("status", info.getString("status"))
          .put("maxConnections", info.optLong("max_connections", 1)).put("lastSync", 0)
          .put("liveCount", 0).put("movieCount", 0).put("seriesCount", 0);
      boolean replaced = false;
      // An entry with the same id is replaced in place; otherwise the item is appended.
      for (int i = 0; i < list.length(); i++) if (id.equals(list.getJSONObject(i).optString("id"))) { list.put(i, item); replaced = true; break; }
      if (!replaced) list.put(item);
      try {
        store.write(list.toString());
        // A false commit aborts so the rollback runs.
        if (!flutter.edit().putString("flutter.active", id).remove("flutter.playlists").commit())
          throw new Exception("select");
        ActivationCodeInfo.load(this, id);
        if (!RemoteSync.prefs(this).edit().putLong("applied_seq", seq).putLong("ack_seq", seq)
            .putString("ack_state", "prepared").putString("ack_id", id).commit())
          throw new Exception("ack");
        ActivationSession.accepted(this, id, p.optLong("sessionEpoch", 0));
      } catch (Exception failed) {
        // The store and the Flutter keys are restored, then the error is rethrown so the worker's
        // catch marks the sequence failed.
        store.write(oldStore == null ? "[]" : oldStore);
        // Roll the Flutter preferences back to their previous values.
        flutter.edit().putString("flutter.active", oldActive)
            .putString("flutter.playlists", oldList).putString("flutter.code", oldCode).commit();
        throw failed;
      }
    }
    // Commit each preferences file once more before continuing.
    String[] writers = {"FlutterSecureStorage", "FlutterSharedPreferences",
        "adam_activation", "adam_activation_session", "evo_remote_refresh"};
    // An empty commit per file; any false result fails the refresh after the store is closed.
    for (String name : writers) if (!getSharedPreferences(name, 0).edit().commit())
      throw new Exception("storage_flush");
  }

  private void openMain() {
    // launchStarted blocks a duplicate launch from onResume or the back key.
    if (isFinishing() || isDestroyed() || launchStarted) return;
    // Defer the launch until the activity is resumed.
    if (!resumed) { launchPending = true; return; }
    launchPending = false;
    try {
      // The current process id goes to the restart activity as old_pid.
      startActivity(new Intent(this, EvoRestartActivity.class)
          .putExtra("old_pid", android.os.Process.myPid()));
      launchStarted = true;
    } catch (RuntimeException ignored) {
      OriginalLabels.reload(status, "تم حفظ القائمة. أعد فتح التطبيق للمتابعة؛ بياناتك محفوظة.");
      back.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onResume() {
    // A success that arrived while paused launches now.
    super.onResume(); resumed = true; if (launchPending) openMain();
  }
  @Override protected void onPause() { resumed = false; super.onPause(); }
  /**
   * Back is ignored while the refresh is still running.
   */
  @Override public void onBackPressed() { if (finished) kaserFixBack(); }
  @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }
  /**
   * After a failure this closes the screen; after a success it retries the launch.
   */
  private void kaserFixBack() { if (kaserFixFailed) finish(); else openMain(); }
}
