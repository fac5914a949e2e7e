/*
 * Builds a newest-first list of watched items for one activation profile from three per-profile
 * SharedPreferences sources, and turns one item into a playback URL. Each entry point calls valid
 * with a profile id and an epoch from the activation session prefs. read and media check it again
 * after their work, so a profile switch or logout during the call ends in IllegalStateException.
 * Item.read is the shared gate for stored JSON: malformed or out-of-range entries become null and
 * are skipped.
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.raldetor.fix.Reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WatchShelfData {
    static class Item {
        /**
         * kind is 0, 1 or 2 and selects the live, movie or series directory in media. key() joins
         * kind, parent and id, giving for example "2:17:305".
         */
        int kind;
        String id;
        String parent;
        String title;
        String ext;
        long at;
        long dur;
        long ts;
        String key() { return kind + ":" + parent + ":" + id; }
        /**
         * Kind 0 is never resumable. Otherwise the position must be at least 1 s and more than 1 s
         * before the end: at=5000 with dur=6500 qualifies, but dur=6000 leaves exactly 1000 and
         * does not.
         */
        boolean resumable() {
            return kind != 0 && at >= 1_000L && dur - at > 1_000L;
        }

        static Item read(JSONObject source) {
            if (source == null) return null;
            Item item = new Item();
            item.kind = source.optInt("kind", -1);
            item.id = source.optString("id", "");
            // Only kind 2 keeps a series id. A missing or non-numeric one falls back to "0", so
            // such an episode still parses and keys under parent 0.
            item.parent = item.kind == 2 ? source.optString("seriesId", "0") : "0";
            if (!Reflect.matches(item.parent, "[0-9]{1,19}")) item.parent = "0";
            item.title = source.optString("name", "").trim();
            item.ext = source.optString("ext", "");
            item.at = source.optLong("posMs", 0);
            item.dur = source.optLong("durMs", 0);
            item.ts = source.optLong("ts", 0);
            if (item.kind < 0 || item.kind > 2 ||
                !Reflect.matches(item.id, "[1-9][0-9]{0,18}") ||
                item.title.isEmpty() || item.title.length() > 2_048 ||
                item.at < 0 || item.dur < 0) return null;
            // A bad extension is cleared instead of rejecting the entry. media later substitutes
            // "ts" only for kind 0.
            if (!Reflect.matches(item.ext, "[a-zA-Z0-9]{1,8}")) item.ext = "";
            return item;
        }

        /**
         * Writes the same keys that read parses, so a written item reads back with the same key().
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("kind", kind)
                    .put("id", id)
                    .put("seriesId", parent)
                    .put("name", title)
                    .put("ext", ext)
                    .put("posMs", at)
                    .put("durMs", dur)
                    .put("ts", ts);
        }
    }

    /**
     * Returns the id of the profile stored as active, or the empty string when none is stored.
     */
    static String scope(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.active", "");
    }

    /**
     * 0 means the activation was never accepted, and valid rejects an epoch of 0.
     */
    static long epoch(Context context, String activation) {
        return context.getSharedPreferences("adam_activation_session", Context.MODE_PRIVATE)
                .getLong("accepted." + activation, 0L);
    }

    // True only while the same activated profile is still selected, accepted at
    // this epoch, not blocked, and no manual step or logout is pending.
    static boolean valid(Context context, String activation, long epoch) {
        SharedPreferences session = context.getSharedPreferences(
            "adam_activation_session", Context.MODE_PRIVATE);
        return epoch > 0 && Reflect.matches(activation, "es-[0-9a-f]{32}") &&
            activation.equals(scope(context)) && epoch(context, activation) == epoch &&
            session.getLong("blocked." + activation, 0L) == 0 &&
            !session.getBoolean("manual_required", false) &&
            !session.getBoolean("logout_pending", false);
    }

    static void collect(String source, Map<String, Item> view) throws Exception {
        if (source == null || source.isEmpty()) return;
        // Bound the size before parsing.
        if (source.length() > 8 * 1024 * 1024) throw new IllegalArgumentException();
        JSONArray entries = new JSONArray(source);
        for (int index = 0; index < entries.length(); index++) {
            Item item = Item.read(entries.optJSONObject(index));
            if (item == null) continue;
            Item previous = view.get(item.key());
            // On equal timestamps the later array entry wins. The map keeps the order of each
            // key's first insertion.
            if (previous == null || item.ts >= previous.ts) view.put(item.key(), item);
        }
    }

    // Merges history, progress and the native shelf entries, newest first.
    // Throws when the session is not valid before or after reading.
    static List<Item> read(Context context, String activation, long epoch, boolean resumeOnly) throws Exception {
        if (!valid(context, activation, epoch)) throw new IllegalStateException();
        SharedPreferences flutter = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE);
        Map<String, Item> history = new LinkedHashMap<>();
        Map<String, Item> progress = new LinkedHashMap<>();
        collect(flutter.getString("flutter." + activation + "_history", null), history);
        collect(flutter.getString("flutter." + activation + "_progress", null), progress);
        // Native shelf entries replace progress entries that are not newer.
        SharedPreferences nativePrefs = context.getSharedPreferences(
            "kaser_watch_shelf_" + activation, Context.MODE_PRIVATE);
        for (Object value : nativePrefs.getAll().values()) {
            if (!(value instanceof String)) continue;
            // A stored string that is not JSON makes the constructor throw, which ends read with
            // that exception.
            Item item = Item.read(new JSONObject((String) value));
            if (item == null) continue;
            Item previous = progress.get(item.key());
            // Only strictly older native entries are dropped, so on a tie the native entry
            // replaces the progress entry.
            if (previous != null && previous.ts > item.ts) continue;
            progress.put(item.key(), item);
        }
        Map<String, Item> selected = new LinkedHashMap<>();
        // In resume-only mode history is left out and only resumable progress
        // is kept.
        if (!resumeOnly) selected.putAll(history);
        for (Item item : progress.values()) {
            Item historyItem = history.get(item.key());
            // Copies history's extension into the progress item itself when progress has none.
            if (item.ext.isEmpty() && historyItem != null) item.ext = historyItem.ext;
            if (resumeOnly && !item.resumable()) continue;
            // Overwrites a history entry with the same key, so progress wins while keeping
            // history's position in the map.
            selected.put(item.key(), item);
        }
        List<Item> result = new ArrayList<>(selected.values());
        // Sorted newest first. Collections.sort is stable, so equal timestamps keep map order.
        Collections.sort(result, (left, right) -> Long.compare(right.ts, left.ts));
        if (!valid(context, activation, epoch)) throw new IllegalStateException();
        return result;
    }

    static String media(Context context, String activation, long epoch, Item item) throws Exception {
        if (!valid(context, activation, epoch)) throw new IllegalStateException();
        JSONObject active = null;
        try (ActivationStorage storage = new ActivationStorage(context)) {
            String persisted = storage.read();
            // Null or more than 2,097,152 characters aborts. Try-with-resources closes the storage
            // on every path.
            if (persisted == null || persisted.length() > 2 * 1024 * 1024) {
                throw new IllegalStateException();
            }
            JSONArray entries = new JSONArray(persisted);
            // The selected profile must appear exactly once.
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                if (activation.equals(entry.optString("id"))) {
                    if (active != null) throw new IllegalStateException();
                    active = entry;
                }
            }
        }
        // expDate is in seconds, and 0 or a missing value means no expiry. For example
        // expDate=1000 counts as expired once currentTimeMillis reaches 1,000,000.
        if (active == null || !"active".equalsIgnoreCase(active.optString("status")) ||
            (active.optLong("expDate") > 0 &&
            active.optLong("expDate") <= System.currentTimeMillis() / 1_000)) {
            throw new IllegalStateException();
        }
        Uri host = Uri.parse(active.getString("host"));
        String username = active.getString("username");
        String password = active.getString("password");
        // The host must be http or https with a host name and no user info, query or fragment.
        // Username and password become path segments, so they must not be empty, "." or "..".
        if (!("https".equals(host.getScheme()) || "http".equals(host.getScheme())) ||
            host.getHost() == null || host.getUserInfo() != null ||
            host.getQuery() != null || host.getFragment() != null ||
            username.isEmpty() || password.isEmpty() ||
            ".".equals(username) || "..".equals(username) ||
            ".".equals(password) || "..".equals(password)) {
            throw new IllegalStateException();
        }
        int safeKind = item.kind;
        String extension = item.ext;
        // Live items accept only ts or m3u8, and anything else, even empty, becomes ts. A movie or
        // series with an empty extension fails the next check.
        if (safeKind == 0 && !"ts".equals(extension) && !"m3u8".equals(extension)) {
            extension = "ts";
        }
        if (!Reflect.matches(extension, "[A-Za-z0-9]{1,8}")) throw new IllegalStateException();
        Uri.Builder url = new Uri.Builder()
                .scheme(host.getScheme())
                .encodedAuthority(host.getEncodedAuthority());
        // Empty segments are skipped, so host paths with doubled or trailing slashes do not add
        // empty segments.
        for (String base : host.getPathSegments()) {
            if (!base.isEmpty()) url.appendPath(base);
        }
        if (!valid(context, activation, epoch)) throw new IllegalStateException();
        String directory = new String[] {"live", "movie", "series"}[safeKind];
        String resolved = url.appendPath(directory).appendPath(username).appendPath(password)
                .appendPath(item.id + "." + extension).build().toString();
        return resolved;
    }
}
