/*
 * Starts the live player directly and tracks which player activities it started. launch() picks
 * the last watched channel from the history in FlutterSharedPreferences, or else the first
 * non-empty folder. It places the request in the static slot PendingRequests.pending, under the lock held
 * in INSTANCE, and tags the intent with a random id. onPlayerCreate() matches that id to mark
 * the activity in NATIVE. Other player activities get their request's channel list copied into the
 * DUB_* lists and PREFS instead. For a marked activity, result() either switches folder in place
 * through pick() or moves the current channel to the front of history.
 */
package com.raldetor.fix.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks live player sessions launched natively, the dub folder copied from
 * flutter's player requests, in-place folder switches and live channel history.
 */
public final class LiveSession {

    private static final String TAG = "KaserLive";
    /**
     * Intent extra key holding the request id; launch() writes it and both onPlayerCreate() and
     * current() compare against it.
     */
    private static final String REQUEST = "syrotec.player.request";

    /**
     * Weak keys let destroyed activities drop out once collected; the value is always TRUE, so
     * only a key's presence matters.
     */
    private static final WeakHashMap<Activity, Boolean> NATIVE = new WeakHashMap<>();

    private LiveSession() {}

    /**
     * Loads the persisted list first so a saved favourites name wins; the built-in label is
     * returned when none was saved or no context is available yet.
     */
    static String favoriteName() {
        loadDubs();
        return favName != null ? favName : "FAVORITE  \u0627\u0644\u0645\u0641\u0636\u0644\u0629";
    }

    // Dub channels and the favourites folder name, copied from flutter's player
    // requests and persisted in PREFS.
    private static boolean dubsLoaded;
    /**
     * Null until read from PREFS or copied from a request whose first key is "__fav".
     */
    private static String favName;
    /**
     * DUB_NAMES, DUB_IDS and DUB_GROUPS are parallel: the same index ties a name, a file id and a
     * group. They are always replaced together under the class lock.
     */
    private static final java.util.ArrayList<String> DUB_NAMES = new java.util.ArrayList<>();
    private static final java.util.ArrayList<String> DUB_IDS = new java.util.ArrayList<>();
    private static final java.util.ArrayList<String> DUB_GROUPS = new java.util.ArrayList<>();

    /**
     * Appends to the caller's lists without clearing them, and prefixes each id with data.prefix,
     * so a saved "123.ts" becomes data.prefix + "123.ts".
     */
    static synchronized void dubs(LiveCatalog.Data data, List<String> names, List<String> ids, List<String> groups) {
        loadDubs();
        for (int i = 0; i < DUB_IDS.size(); i++) {
            names.add(DUB_NAMES.get(i));
            ids.add(data.prefix + DUB_IDS.get(i));
            groups.add(DUB_GROUPS.get(i));
        }
    }

    /**
     * Runs at most once per process. If the application context is not set yet it returns without
     * marking itself loaded, so a later call tries again.
     */
    private static synchronized void loadDubs() {
        if (dubsLoaded) return;
        Context app = appContext();
        if (app == null) return;
        // Marked before parsing, so an unreadable blob is not re-parsed on every call; entries
        // read before a parse failure stay in the lists.
        dubsLoaded = true;
        try {
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            favName = prefs.getString("fav_name", null);
            // Each entry is a three-element array [name, file, group], in the shape rememberDubs()
            // writes.
            org.json.JSONArray saved = new org.json.JSONArray(prefs.getString("dubs", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                org.json.JSONArray d = saved.getJSONArray(i);
                DUB_NAMES.add(d.getString(0));
                DUB_IDS.add(d.getString(1));
                DUB_GROUPS.add(d.getString(2));
            }
        } catch (Exception ignored) { android.util.Log.w(TAG, "dub list unreadable"); }
    }

    // Reads the application context held in LiveCatalog's "app" field.
    private static Context appContext() {
        try {
            // Returns null when the field is absent or inaccessible, or when it is still unset.
            java.lang.reflect.Field f = LiveCatalog.class.getDeclaredField("app");
            f.setAccessible(true);
            return (Context) f.get(null);
        } catch (Exception e) { return null; }
    }

    private static synchronized void rememberDubs(Activity activity, Object flutter) {
        try {
            // The five lists come from public fields of the request object, and each cast is
            // unchecked.
            List<String> names = (List<String>) flutter.getClass().getField("dubNames").get(flutter);
            List<String> urls = (List<String>) flutter.getClass().getField("dubKeys").get(flutter);
            List<String> groups = (List<String>) flutter.getClass().getField("dubTypes").get(flutter);
            List<String> faves = (List<String>) flutter.getClass().getField("values").get(flutter);
            List<String> keys = (List<String>) flutter.getClass().getField("keys").get(flutter);

            org.json.JSONArray saved = new org.json.JSONArray();
            java.util.ArrayList<String> keptNames = new java.util.ArrayList<>();
            java.util.ArrayList<String> keptIds = new java.util.ArrayList<>();
            java.util.ArrayList<String> keptGroups = new java.util.ArrayList<>();
            // Bounded by the shortest of the three lists, so lists of unequal length cannot throw
            // here.
            for (int i = 0; i < urls.size() && i < names.size() && i < groups.size(); i++) {
                String url = urls.get(i);
                int slash = url == null ? -1 : url.lastIndexOf('/');
                if (slash < 0) continue;
                String file = url.substring(slash + 1);
                // Keeps only a last path segment of 1-12 digits, a dot and 1-8 alphanumerics. For
                // example, ".../live/a/b/12345.ts" keeps "12345.ts", while "index.m3u8" is
                // skipped.
                if (!file.matches("[0-9]{1,12}\\.[A-Za-z0-9]{1,8}")) continue;
                keptNames.add(names.get(i));
                keptIds.add(file);
                keptGroups.add(groups.get(i));
                saved.put(new org.json.JSONArray().put(names.get(i)).put(file).put(groups.get(i)));
            }
            // Replace, not append.
            DUB_NAMES.clear(); DUB_NAMES.addAll(keptNames);
            DUB_IDS.clear(); DUB_IDS.addAll(keptIds);
            DUB_GROUPS.clear(); DUB_GROUPS.addAll(keptGroups);
            // Marking the lists loaded stops a later loadDubs() from appending the persisted copy
            // on top of the fresh one.
            dubsLoaded = true;

            SharedPreferences.Editor e = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("dubs", saved.toString());
            // favName changes only when the first key is "__fav" and a favourite name exists;
            // otherwise both the in-memory and the saved name stay as they were.
            if (keys != null && !keys.isEmpty() && "__fav".equals(keys.get(0))
                    && faves != null && !faves.isEmpty()) {
                favName = faves.get(0);
                e.putString("fav_name", favName);
            }
            // apply() writes asynchronously; the in-memory lists are already current.
            e.apply();
        } catch (Exception ex) { android.util.Log.w(TAG, "dub list not copied: " + ex.getClass().getSimpleName()); }
    }

    // The most recently created player activity; it counts as a native session
    // only while it is alive and was started by launch().
    private static WeakReference<Activity> lastPlayer = new WeakReference<>(null);

    /**
     * False once the last player is collected, finishing or destroyed. It is also false when that
     * player was not claimed through launch(), because every creation replaces lastPlayer.
     */
    static boolean nativePlayerActive() {
        Activity a = lastPlayer.get();
        return a != null && !a.isFinishing() && !a.isDestroyed() && NATIVE.get(a) != null;
    }

    private static final String PREFS = "kaser_live_native";

    private static long launchedAt;
    private static volatile String pendingRequest;

    public static void onPlayerCreate(Activity activity) {
        // Set for every player, native or not, so a later non-native player makes
        // nativePlayerActive() false.
        lastPlayer = new WeakReference<>(activity);
        try {
            // An EPG failure is caught on its own, so session detection below still runs.
            LiveEpg.attach(activity);
        } catch (Throwable t) { android.util.Log.w(TAG, "epg attach " + t.getClass().getSimpleName()); }
        try {
            LiveProbe.request(activity);
            String id = activity.getIntent() == null ? null
                    : activity.getIntent().getStringExtra(REQUEST);
            // Only the activity whose extra equals the pending id claims it. Clearing the id means
            // a recreated activity with the same intent is not marked native.
            if (id != null && id.equals(pendingRequest)) {
                pendingRequest = null;
                NATIVE.put(activity, Boolean.TRUE);
                android.util.Log.i(TAG, "player: native session (" +
                        (SystemClock.uptimeMillis() - launchedAt) + "ms after key)");
                return;
            }
            // Not our request: copy the dub list it carries.
            Object request = current(activity);
            // Dubs are copied only when the request's "isLive" field is Boolean TRUE.
            if (request != null && Boolean.TRUE.equals(request.getClass().getField("isLive").get(request))) {
                rememberDubs(activity, request);
            }
        } catch (Throwable t) { android.util.Log.w(TAG, "player create: " + t.getClass().getSimpleName()); }
    }

    // Payload of the held player request, if it belongs to this activity's intent.
    private static Object current(Activity activity) throws Exception {
        ClassLoader cl = activity.getClassLoader();
        // Loaded through the activity's class loader, as launch() does.
        Class<?> holder = Class.forName("unnamed.PendingRequests", true, cl);
        Object lock = holder.getField("INSTANCE").get(null);
        // Synchronizes on the same lock object launch() uses to fill the slot, so the read sees a
        // complete reservation.
        synchronized (lock) {
            Object held = holder.getField("pending").get(null);
            if (held == null) return null;
            android.content.Intent intent = activity.getIntent();
            // Returns the held value's "second" only when its "first" equals the intent's REQUEST extra. A
            // missing extra becomes the text "null" through String.valueOf.
            return intent != null && String.valueOf(intent.getStringExtra(REQUEST))
                    .equals(held.getClass().getField("first").get(held))
                    ? held.getClass().getField("second").get(held)
                    : null;
        }
    }

    /**
     * Does nothing for activities not in NATIVE. fromFolder is passed to pick() as the channel
     * index. Only a successful in-place switch returns true; "error" skips history, and any
     * exception is logged and yields false.
     */
    public static boolean result(Activity activity, int fromFolder, String fromChannel) {
        if (activity == null || NATIVE.get(activity) == null) return false;
        try {
            if ("pick".equals(fromChannel)) return pick(activity, fromFolder);
            if (!"error".equals(fromChannel)) recordHistory(activity);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "result " + fromChannel + ": " + t.getClass().getSimpleName());
        }
        return false;
    }

    private static Object field(Object o, String name) throws Exception {
        // getField finds public fields only, including inherited ones.
        return o.getClass().getField(name).get(o);
    }

    // Folder switch with the channel list open: applies a new request to the
    // running player in place through MobileLiveControlsSwitch$Binding.
    private static boolean pick(Activity activity, int channelIndex) throws Exception {
        LiveCatalog.Data data = LiveCatalog.ready();
        if (data == null) return false;
        // The activity's "categoryId" field holds the current category id; "__fav" selects the favourites
        // branch.
        String categoryId = (String) field(activity, "categoryId");
        if (categoryId == null) return false;
        int[] rows;
        String folder;
        if ("__fav".equals(categoryId)) {
            // Rebuild the favourites folder from the names the overlay shows.
            Object overlay = field(activity, "liveOverlay");
            List<?> faves = overlay == null ? null : (List<?>) field(overlay, "channelItems");
            // The picked index is checked against the overlay's list before rebuilding.
            if (faves == null || channelIndex < 0 || channelIndex >= faves.size()) return false;
            java.util.ArrayList<Integer> rebuilt = new java.util.ArrayList<>();
            int targetRow = -1;
            for (int i = 0; i < faves.size(); i++) {
                Object fav = faves.get(i);
                String name = String.valueOf(field(fav, "name"));
                int row = byName(data, name);
                if (row < 0) {
                    // A favourite missing from the catalogue is skipped, unless it is the one picked.
                    if (i == channelIndex) return false;
                    continue;
                }
                // targetRow is a position in the rebuilt array, not in the overlay list. With
                // favourites [A, X, B], X absent from the catalogue and index 2 picked, rebuilt
                // holds A's and B's rows and targetRow is 1.
                if (i == channelIndex) targetRow = rebuilt.size();
                rebuilt.add(row);
            }
            rows = new int[rebuilt.size()];
            for (int i = 0; i < rows.length; i++) rows[i] = rebuilt.get(i);
            channelIndex = targetRow;
            folder = favoriteName();
        } else {
            // An unknown category gives null rows, which the check below rejects.
            rows = data.byCat.get(categoryId);
            folder = LiveCatalog.catName(data, categoryId);
        }
        if (rows == null || channelIndex < 0 || channelIndex >= rows.length) return false;

        Object request = LiveCatalog.request(data, categoryId, folder, rows, channelIndex);
        // Copies the running intent and overrides "index" so the player starts at the new
        // position.
        android.content.Intent setupIntent = new android.content.Intent(activity.getIntent())
                .putExtra("index", channelIndex);

        Class<?> binding = Class.forName("com.veltavia.syrotec.MobileLiveControlsSwitch$Binding");
        java.lang.reflect.Constructor<?> ctor = binding.getDeclaredConstructor(Activity.class);
        ctor.setAccessible(true);
        // The binding is built around the running activity. Reflection failures here propagate to
        // result(), which logs them and returns false.
        Object strategy = ctor.newInstance(activity);
        java.lang.reflect.Method apply = binding.getDeclaredMethod("apply", Object.class, android.content.Intent.class);
        apply.setAccessible(true);
        long started = SystemClock.uptimeMillis();
        apply.invoke(strategy, request, setupIntent);
        android.util.Log.i(TAG, "folder switch in place: channels=" + rows.length +
                " ms=" + (SystemClock.uptimeMillis() - started));
        return true;
    }

    private static int byName(LiveCatalog.Data data, String name) {
        // A linear scan where the first match wins, so duplicate names resolve to the lowest row;
        // -1 when absent.
        for (int i = 0; i < data.names.length; i++) if (data.names[i].equals(name)) return i;
        return -1;
    }

    // Puts the playing live channel at the head of flutter's history for the
    // active scope, dropping its older entry and keeping at most 60 entries.
    private static void recordHistory(Activity activity) throws Exception {
        List<?> urls = (List<?>) field(activity, "channels");
        List<?> names = (List<?>) field(activity, "channelNames");
        List<?> images = (List<?>) field(activity, "channelLabels");
        Object state = field(activity, "selection");
        if (urls == null || state == null) return;
        // The state's "index" field is used as the index of the playing channel in the URL list.
        int index = state.getClass().getField("index").getInt(state);
        if (index < 0 || index >= urls.size()) return;
        String url = (String) urls.get(index);
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        // Needs a dot after the last slash. For example, ".../98765.ts" yields id 98765. A
        // non-numeric name makes parseLong throw, which result() catches.
        if (slash < 0 || dot <= slash) return;
        long id = Long.parseLong(url.substring(slash + 1, dot));
        String name = names != null && index < names.size() ? (String) names.get(index) : "";
        String image = images != null && index < images.size() ? (String) images.get(index) : "";
        Context app = activity.getApplicationContext();
        String scope = LiveCatalog.activeScope(app);
        // With no active scope, nothing is written.
        if (scope.isEmpty()) return;
        SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String key = "flutter." + scope + "_history";
        JSONArray saved;
        try {
            saved = new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception e) {
            // An unreadable history is left as it is rather than overwritten.
            return;
        }
        // Kind 0 with key "0:"+id is the shape lastWatched() filters on.
        String entryKey = "0:" + id;
        JSONObject entry = new JSONObject().put("key", entryKey).put("kind", 0)
                .put("id", id).put("name", name).put("image", image).put("ext", "").put("subtitle", "")
                .put("seriesId", 0).put("posMs", 0).put("durMs", 0).put("ts", System.currentTimeMillis());
        JSONArray history = new JSONArray().put(entry);
        // The new entry goes first, then older entries without the same key, up to 60 in total.
        // With 60 saved entries and no duplicate, the oldest one is dropped.
        for (int i = 0; i < saved.length() && history.length() < 60; i++) {
            JSONObject old = saved.optJSONObject(i);
            if (old != null && !entryKey.equals(old.optString("key"))) history.put(old);
        }
        prefs.edit().putString(key, history.toString()).apply();
        Log.i(TAG, "history: live channel recorded");
    }

    // Folder and position of the most recent live channel in flutter's history
    // that is still in the catalogue.
    static Object[] lastWatched(Context context, LiveCatalog.Data data) {
        // Walks history newest first. The first kind-0 entry whose id is in the catalogue wins,
        // and catIds order decides the folder when a row appears in several. Any failure returns
        // null.
        try {
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            org.json.JSONArray list = new org.json.JSONArray(
                    prefs.getString("flutter." + data.scope + "_history", "[]"));
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject item = list.optJSONObject(i);
                if (item == null || item.optInt("kind", -1) != 0) continue;
                // The stored long id is narrowed to int for the rowById lookup; a missing id
                // becomes -1.
                Integer row = data.rowById.get((int) item.optLong("id", -1));
                if (row == null) continue;
                for (String folder : data.catIds) {
                    int[] rows = data.byCat.get(folder);
                    if (rows == null) continue;
                    for (int pos = 0; pos < rows.length; pos++) {
                        if (rows[pos] == row) return new Object[] { folder, pos };
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // Opens Player4KActivity on the last watched channel, or on the first
    // non-empty folder, through a request placed in the player's holder.
    static boolean launch(Activity auth) {
        LiveCatalog.Data data = LiveCatalog.ready();
        if (data == null || auth == null) return false;
        long now = SystemClock.uptimeMillis();
        // Repeated calls within 1500 ms report success without opening another player.
        if (now - launchedAt < 1500) return true;
        try {
            Object[] last = lastWatched(auth, data);
            String folder = last != null ? (String) last[0] : null;
            // Without history, the channel defaults to position 0 of the first non-empty folder.
            int channel = last != null ? (Integer) last[1] : 0;
            if (folder == null) {
                for (String id : data.catIds) {
                    int[] rows = data.byCat.get(id);
                    if (rows != null && rows.length > 0) { folder = id; break; }
                }
            }
            if (folder == null) return false;

            // rows is non-null here, because both ways of choosing the folder only pick one with
            // rows.
            int[] rows = data.byCat.get(folder);
            Object request = LiveCatalog.request(data, folder, LiveCatalog.catName(data, folder), rows, channel);
            ClassLoader cl = auth.getClassLoader();
            Class<?> holder = Class.forName("unnamed.PendingRequests", true, cl);
            Object lock = holder.getField("INSTANCE").get(null);
            Field pending = holder.getField("pending");

            // The random id ties this intent to this reservation, so onPlayerCreate() and
            // current() can recognise it.
            String id = java.util.UUID.randomUUID().toString();
            // The reserved value is class unnamed.MapEntry built from (id, request).
            Object reserved = Class.forName("unnamed.MapEntry").getConstructor(Object.class, Object.class)
                    .newInstance(id, request);
            synchronized (lock) {
                // An occupied slot fails the launch without touching launchedAt or pendingRequest.
                if (pending.get(null) != null) return false;
                pending.set(null, reserved);
            }
            // Both values are set only after the slot is reserved.
            pendingRequest = id;
            launchedAt = now;

            android.content.Intent intent = new android.content.Intent()
                    .setClassName(auth, "com.syrotec.app.Player4KActivity")
                    .putExtra(REQUEST, id)
                    .putExtra("index", channel)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .putExtra("evo.live.static_transition", true);
            try {
                auth.startActivity(intent);
                // Suppresses the activity transition, to go with FLAG_ACTIVITY_NO_ANIMATION.
                auth.overridePendingTransition(0, 0);
            } catch (RuntimeException startFailure) {
                // Nothing will consume the request: free the slot again.
                synchronized (lock) {
                    // Clears the slot only if it still holds this reservation, so another request
                    // that replaced it is kept.
                    if (pending.get(null) == reserved) pending.set(null, null);
                }
                pendingRequest = null;
                launchedAt = 0;
                throw startFailure;
            }
            android.util.Log.i(TAG, "launch: folder channels=" + rows.length
                    + (last != null ? " (last watched)" : " (first folder)"));
            return true;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "launch fallback: " + t.getClass().getSimpleName());
            // Any failure returns false so the caller can take its own path.
            return false;
        }
    }
}
