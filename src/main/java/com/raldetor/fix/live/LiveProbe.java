/*
 * Logs diagnostic snapshots of the stored playlist preferences, the cached catalog files and the
 * current player request, passing values through mask() first. Everything is gated by on().
 * catalog() starts a background thread that waits 15 seconds. It then runs dumpCatalog(), which
 * calls loadSecrets() to collect known values from the playlist JSON, logs the active entry, and
 * logs each "pl_" directory's file sizes and file heads. request() reads a request object by
 * reflection and logs its public fields. mask() hides only the values loadSecrets has collected,
 * so its coverage depends on a catalog dump having run earlier in the process.
 */
package com.raldetor.fix.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.raldetor.fix.Tuning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * تشخيص: يسجّل كاش القوائم والتفضيلات وطلب المشغّل مقنَّعةً.
 * يعمل فقط حين تكون خاصية liveprobe تساوي 1.
 */
public final class LiveProbe {

    private static final String TAG = "KaserLiveProbe";
    /**
     * Filled by loadSecrets and read by mask. Entries are appended on every call, so repeated
     * loads add duplicates.
     */
    private static final List<String> SECRETS = new ArrayList<>();

    private LiveProbe() {}

    static boolean on() {
        // Only the exact string "1" enables probing; null, "0" or "true" all leave it off.
        return "1".equals(Tuning.prop("liveprobe"));
    }

    /** خيط خلفي ينتظر 15 ثانية ثم يسجّل محتوى الكاش. */
    public static void catalog(final Context c) {
        if (c == null || !on()) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // An interruption only ends the wait early; the dump still runs.
                    Thread.sleep(15000);
                } catch (InterruptedException ie) {
                }
                try {
                    // Dump failures are logged rather than thrown because no caller waits on this
                    // thread.
                    dumpCatalog(c.getApplicationContext());
                } catch (Throwable t) {
                    Log.w(TAG, "catalog " + t);
                }
            }
        }, "KaserLiveProbe").start();
    }

    private static void loadSecrets(Context c) {
        // Mode 0 is MODE_PRIVATE. The empty default means no matches and a logged length of 0.
        SharedPreferences sp = c.getSharedPreferences("FlutterSharedPreferences", 0);
        String pl = sp.getString("flutter.playlists", "");
        Matcher m = Pattern
                .compile("\"(host|username|password|url|server|user|pass)\"\\s*:\\s*\"([^\"]{3,})\"")
                .matcher(pl);
        while (m.find()) {
            String v = m.group(2).replace("\\/", "/");
            SECRETS.add(v);
            String host = v.replaceFirst("^https?://", "").replaceFirst("[/:].*$", "");
            // Host parts shorter than three characters are skipped, matching mask's minimum
            // length.
            if (host.length() >= 3) {
                SECRETS.add(host);
            }
        }
        StringBuilder keys = new StringBuilder();
        Matcher k = Pattern
                .compile("\"([A-Za-z_]+)\"\\s*:").matcher(pl);
        // Stops adding key names once the list reaches 600 characters, so the last name can push
        // it slightly past that.
        while (k.find() && keys.length() < 600) {
            keys.append(k.group(1)).append(',');
        }
        Log.i(TAG, "playlists len=" + pl.length() + " keys=" + keys);
        // Every preference is logged by key, type and length. Content is shown only for history,
        // "last" or "live" keys, truncated to 500 characters and masked.
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            Object v = e.getValue();
            String s = v == null ? "null" : v.toString();
            StringBuilder line = new StringBuilder("pref ").append(e.getKey())
                    .append(" type=").append(v == null ? "-" : v.getClass().getSimpleName())
                    .append(" len=").append(s.length());
            if (e.getKey().endsWith("_history") || e.getKey().contains("last")
                    || e.getKey().contains("live")) {
                line.append(" head=").append(mask(s.length() > 500 ? s.substring(0, 500) : s));
            }
            Log.i(TAG, line.toString());
        }
    }

    static String mask(String s) {
        if (s == null) {
            return "null";
        }
        // Known values are replaced first and tagged with their length, so a 9-character value
        // becomes <SECRET9>. Patterns then replace URL hosts, the two path segments after
        // live/movie/series/timeshift, and user or pass query values. Each pattern also accepts
        // JSON-escaped slashes.
        for (String v : SECRETS) {
            if (v.length() >= 3) {
                s = s.replace(v, "<SECRET" + v.length() + ">");
            }
        }
        return s.replaceAll("(https?:\\\\?/\\\\?/)[^/\\\\\"]+", "$1<HOST>")
                .replaceAll("(\\\\?/(?:live|movie|series|timeshift)\\\\?/)[^/\\\\\"]+(\\\\?/)[^/\\\\\"]+(\\\\?/)",
                        "$1<U>$2<P>$3")
                .replaceAll("(?i)(username|password|user|pass)=[^&\"\\s]+", "$1=<X>");
    }

    private static void dumpCatalog(Context c) throws Exception {
        loadSecrets(c);
        SharedPreferences sp = c.getSharedPreferences("FlutterSharedPreferences", 0);
        Log.i(TAG, "active=" + mask(sp.getString("flutter.active", "")));
        File root = c.getFilesDir();
        // list() returns null when the directory cannot be read, which ends the dump.
        String[] names = root.list();
        if (names == null) {
            return;
        }
        for (String n : names) {
            // Only "pl_" directories are examined. Each one logs file names with their byte sizes,
            // then samples three cache files if they exist.
            if (!n.startsWith("pl_")) {
                continue;
            }
            File d = new File(root, n);
            String[] files = d.list();
            StringBuilder fl = new StringBuilder();
            if (files != null) {
                for (String f : files) {
                    fl.append(f).append('=').append(new File(d, f).length()).append(' ');
                }
            }
            Log.i(TAG, "dir " + mask(n) + ": " + fl);
            head(new File(d, "live_cats.json"), 700);
            lines(new File(d, "live.jsonl"), 3);
            head(new File(d, "live.json"), 500);
        }
    }

    private static void head(File f, int n) throws Exception {
        if (!f.isFile()) {
            return;
        }
        char[] buf = new char[n];
        try (InputStreamReader r = new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8)) {
            // A single read may return fewer than n characters. An empty file returns -1, which is
            // clamped to 0 and logs an empty head.
            int read = r.read(buf);
            Log.i(TAG, f.getName() + " head: " + mask(new String(buf, 0, Math.max(0, read))));
        }
    }

    private static void lines(File f, int max) throws Exception {
        if (!f.isFile()) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String l;
            int i = 0;
            // Stops after max lines or at end of file. Each line is cut to 600 characters before
            // masking.
            while (i < max && (l = r.readLine()) != null) {
                Log.i(TAG, f.getName() + " line" + i + ": "
                        + mask(l.length() > 600 ? l.substring(0, 600) : l));
                i++;
            }
        }
    }

    /** يطبع حقول طلب المشغّل الحالي مقنَّعةً — تشخيص فقط. */
    public static void request(Activity a) {
        if (a == null || !on()) {
            return;
        }
        try {
            // Loads and initializes unnamed.PendingRequests through the activity's class loader. A missing class or
            // field lands in the catch and is logged.
            Class<?> h = Class.forName("unnamed.PendingRequests", true, a.getClassLoader());
            Object lock = h.getField("INSTANCE").get(null);
            Object req;
            // The value of static field INSTANCE serves as the monitor while pending and then its second field are
            // read. Only these reads are guarded; the fields are dumped after the block is left.
            synchronized (lock) {
                req = h.getField("pending").get(null);
                if (req == null) {
                    Log.i(TAG, "request: none");
                    return;
                }
                req = req.getClass().getField("second").get(req);
            }
            StringBuilder sb = new StringBuilder("request:");
            for (Field f : req.getClass().getFields()) {
                Object v = f.get(req);
                sb.append(' ').append(f.getName()).append('=');
                // Lists show their size and only the first three elements, masked. Boolean arrays
                // show only their length and how many entries are true.
                if (v instanceof List) {
                    List<?> l = (List<?>) v;
                    sb.append("list").append(l.size()).append('[');
                    for (int i = 0; i < Math.min(3, l.size()); i++) {
                        sb.append(mask(String.valueOf(l.get(i)))).append(" | ");
                    }
                    sb.append(']');
                } else if (v instanceof boolean[]) {
                    boolean[] arr = (boolean[]) v;
                    int nt = 0;
                    for (boolean x : arr) {
                        if (x) {
                            nt++;
                        }
                    }
                    sb.append("bool").append(arr.length).append(" true=").append(nt);
                } else {
                    sb.append(mask(String.valueOf(v)));
                }
            }
            String s = sb.toString();
            // Splits the output into 900-character chunks so that each log entry stays bounded.
            for (int i = 0; i < s.length(); i += 900) {
                Log.i(TAG, s.substring(i, Math.min(s.length(), i + 900)));
            }
        } catch (Throwable t) {
            Log.w(TAG, "request " + t);
        }
    }
}
