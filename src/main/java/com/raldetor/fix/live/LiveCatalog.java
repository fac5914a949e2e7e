/*
 * Builds an in-memory catalog of live channels from two files in the active playlist folder and
 * serves it to reflective calls that show a folder's channels or build a playback request. start
 * keeps the application context and calls reload, which parses on a daemon background thread and
 * publishes the result in the volatile data field. ready is the gate every user goes through: it
 * returns the current catalog, or null while none is usable, and at intervals compares the stored
 * scope and file fingerprint with disk to trigger a fresh load.
 */
package com.raldetor.fix.live;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.raldetor.fix.Tuning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LiveCatalog {
  static final String TAG = "KaserLive";
  static final String FAV = "__fav";

  /**
   * Null means no usable catalog: not yet loaded, being replaced, or the last load failed or found
   * nothing.
   */
  private static volatile Data data;
  private static volatile android.content.Context app;
  /**
   * Set while a load thread runs, so reload never starts a second one alongside it.
   */
  private static volatile boolean loading;
  /**
   * Uptime of the last disk comparison in ready.
   */
  private static long checkedAt;

  private LiveCatalog() {
  }

  public static void start(android.content.Context context) {
    if (context == null) return;
    app = context.getApplicationContext();
    // A livenative property of "0" turns the feature off; the context is still kept, but enabled
    // then reports false.
    if ("0".equals(Tuning.prop("livenative"))) {
      Log.i(TAG, "native live off");
      return;
    }
    reload();
  }

  static boolean enabled() {
    return app != null && !"0".equals(Tuning.prop("livenative"));
  }

  private static void reload() {
    if (loading || app == null) return;
    loading = true;
    final Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) { }
        long started = SystemClock.uptimeMillis();
        try {
          final Data next = load(app);
          // A null result is stored too, so a missing or empty playlist leaves no catalog and the
          // next ready call retries.
          data = next;
          if (next != null) {
            Log.i(TAG, "catalog ready: categories=" + next.catIds.size()
                + " channels=" + next.ids.length
                + " ms=" + (SystemClock.uptimeMillis() - started));
            // Probe logging reports the first folder's size and up to four of its channel ids.
            if (LiveProbe.on() && !next.catIds.isEmpty()) {
              final int[] first = next.byCat.get(next.catIds.get(0));
              final StringBuilder ids = new StringBuilder();
              for (int i = 0; first != null && i < Math.min(4, first.length); i++)
                ids.append(next.ids[first[i]]).append(' ');
              Log.i(TAG, "probe: first folder " + next.catIds.get(0)
                  + " count=" + (first == null ? 0 : first.length) + " ids=" + ids);
            }
          }
        } catch (Throwable error) {
          data = null;
          Log.w(TAG, "catalog unavailable: " + error.getClass().getSimpleName());
        } finally {
          loading = false;
        }
      }
    }, "KaserLiveCatalog");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Returns the string stored under flutter.active in that preferences file; with no entry it is
   * empty, which load rejects.
   */
  static String activeScope(android.content.Context context) {
    return context.getSharedPreferences("FlutterSharedPreferences",
        android.content.Context.MODE_PRIVATE).getString("flutter.active", "");
  }

  static File dir(android.content.Context context, String scope) {
    return new File(context.getFilesDir(), "pl_" + scope);
  }

  /**
   * Joins the scope with size and modification time of both files, for example scope a with files
   * of 120 and 900 bytes modified at 5000 and 6000 gives a:120:5000:900:6000; rewriting either
   * file changes it.
   */
  static String fingerprint(android.content.Context context, String scope) {
    final File dir = dir(context, scope);
    final File cats = new File(dir, "live_cats.json");
    final File channels = new File(dir, "live.jsonl");
    return scope + ':' + cats.length() + ':' + cats.lastModified()
        + ':' + channels.length() + ':' + channels.lastModified();
  }

  static Data ready() {
    final Data current = data;
    if (app == null || !enabled()) return null;
    if (current == null) {
      reload();
      return null;
    }
    final long now = SystemClock.uptimeMillis();
    // Disk is compared at most once per 3000 ms, keeping repeated ready calls cheap.
    if (now - checkedAt > 3000) {
      checkedAt = now;
      final String scope = activeScope(app);
      if (!scope.equals(current.scope)
          || !fingerprint(app, scope).equals(current.fingerprint)) {
        Log.i(TAG, "catalog changed on disk: reloading");
        // Clearing data first makes callers fall back until the new load finishes, instead of
        // using old rows.
        data = null;
        reload();
        return null;
      }
    }
    return current;
  }

  private static Data load(android.content.Context context) throws Exception {
    final String scope = activeScope(context);
    // The scope becomes a folder name under the files directory, so one containing a slash or
    // double dot is refused and the load yields no catalog.
    if (scope.isEmpty() || scope.contains("/") || scope.contains("..")) return null;
    final File dir = dir(context, scope);
    final File categories = new File(dir, "live_cats.json");
    final File channels = new File(dir, "live.jsonl");
    if (!categories.isFile() || !channels.isFile()) return null;
    // Taken before parsing, so a file rewritten during the load shows up as a mismatch at a later
    // ready check.
    final String print = fingerprint(context, scope);

    final ArrayList<Object[]> values = new ArrayList<>(16384);
    try (Reader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(channels), StandardCharsets.UTF_8), 1 << 16)) {
      final Json json = new Json(reader);
      // Each line of live.jsonl holds one array; rows with fewer than five elements are dropped.
      while (json.skipSpace() != -1) {
        final List<Object> row = json.array();
        if (row.size() < 5) continue;
        values.add(row.toArray());
      }
    }

    final int count = values.size();
    final int[] rowIds = new int[count];
    final String[] names = new String[count];
    final String[] logos = new String[count];
    final String[] folders = new String[count];
    int at = 0;
    // Only rows whose first element is the number 0 and whose second is a number are kept; they
    // are packed from index 0, so at ends as the kept count and the arrays are trimmed to it
    // below.
    for (Object[] row : values) {
      if (!(row[0] instanceof Number) || ((Number) row[0]).intValue() != 0
          || !(row[1] instanceof Number)) continue;
      rowIds[at] = ((Number) row[1]).intValue();
      names[at] = row[2] instanceof String ? (String) row[2] : "";
      logos[at] = row[3] instanceof String ? (String) row[3] : "";
      // The folder key is the fifth element turned into text, so a number 7 and a string "7" fall
      // into the same folder.
      folders[at] = String.valueOf(row[4]);
      at++;
    }
    // The first kept channel id is the sample for the URL prefix; with no kept rows the sample is
    // 0, prefix returns null and so does load.
    final String prefix = prefix(context, scope, at > 0 ? rowIds[0] : 0);
    if (prefix == null) return null;
    final Data next = new Data(scope, print, prefix,
        Arrays.copyOf(rowIds, at), Arrays.copyOf(names, at), Arrays.copyOf(logos, at));

    // Groups row indexes by folder in file order; for example folders 7, 3, 7 give byCat 7 to [0,
    // 2] and 3 to [1], each index pointing into ids, names and logos.
    final LinkedHashMap<String, ArrayList<Integer>> buckets = new LinkedHashMap<>();
    for (int i = 0; i < at; i++) {
      ArrayList<Integer> bucket = buckets.get(folders[i]);
      if (bucket == null) {
        bucket = new ArrayList<>();
        buckets.put(folders[i], bucket);
      }
      bucket.add(i);
      // rowById maps a channel id back to its index; for a repeated id the later row wins.
      next.rowById.put(rowIds[i], i);
    }
    for (Map.Entry<String, ArrayList<Integer>> bucket : buckets.entrySet()) {
      final int[] indexes = new int[bucket.getValue().size()];
      for (int i = 0; i < indexes.length; i++) indexes[i] = bucket.getValue().get(i);
      next.byCat.put(bucket.getKey(), indexes);
    }

    try (Reader reader = new BufferedReader(new InputStreamReader(
        new FileInputStream(categories), StandardCharsets.UTF_8), 1 << 14)) {
      // live_cats.json is one array of folders; each entry with at least two elements supplies an
      // id and a display name, kept in file order.
      final List<Object> all = new Json(reader).array();
      for (Object item : all)
        if (item instanceof List && ((List<?>) item).size() >= 2) {
          final List<?> folder = (List<?>) item;
          next.catIds.add(String.valueOf(folder.get(0)));
          next.catNames.add(String.valueOf(folder.get(1)));
        }
    }
    return next;
  }

  /**
   * Gets the URL prefix by asking WatchShelfData.media for the address of one sample channel and
   * cutting off its id and .ts; for sample 42 and a result ending in /42.ts, everything before
   * 42.ts, slash included, is returned.
   */
  private static String prefix(android.content.Context context,
                               String scope, int sample) throws Exception {
    if (sample <= 0) return null;
    final Class<?> shelf = Class.forName("com.veltavia.syrotec.WatchShelfData");
    final Class<?> itemClass = Class.forName("com.veltavia.syrotec.WatchShelfData$Item");
    final Method epoch = shelf.getDeclaredMethod("epoch", android.content.Context.class, String.class);
    epoch.setAccessible(true);
    final long stamp = (Long) epoch.invoke(null, context, scope);
    final Constructor<?> constructor = itemClass.getDeclaredConstructor();
    constructor.setAccessible(true);
    // The item is filled through its private fields as a kind 0 entry with the sample id and a ts
    // extension.
    final Object item = constructor.newInstance();
    set(item, "kind", 0);
    set(item, "id", String.valueOf(sample));
    set(item, "ext", "ts");
    set(item, "title", "");
    final Method media = shelf.getDeclaredMethod("media",
        android.content.Context.class, String.class, long.class, itemClass);
    media.setAccessible(true);
    final String source = (String) media.invoke(null, context, scope, stamp, item);
    final String suffix = sample + ".ts";
    // A result not ending in a slash plus the sample file name yields null, which makes load
    // discard the whole catalog.
    return source != null && source.endsWith('/' + suffix)
        ? source.substring(0, source.length() - suffix.length()) : null;
  }

  private static void set(Object target, String field, Object value) throws Exception {
    final Field declared = target.getClass().getDeclaredField(field);
    declared.setAccessible(true);
    declared.set(target, value);
  }

  /**
   * Returns true only when the native catalog handled the folder; false, including after any
   * failure, leaves the caller on its own path. The favourites folder and folders unknown to the
   * catalog are never handled here.
   */
  public static boolean channels(String category, Object drawer) {
    try {
      if (category == null || FAV.equals(category) || drawer == null
          || !LiveSession.nativePlayerActive()) {
        return false;
      }
      final Data current = ready();
      if (current == null) return false;
      final int[] live = current.byCat.get(category);
      if (live == null) return false;
      // One object per channel is built from its name and logo in folder order, and the list is
      // passed to the invoke method of FolderChannels called on drawer.
      final Constructor<?> make = Class.forName("unnamed.MapEntry")
          .getConstructor(Object.class, Object.class);
      final ArrayList<Object> result = new ArrayList<>(live.length);
      for (int index : live) result.add(make.newInstance(current.names[index], current.logos[index]));
      final Method showChannels = Class.forName("unnamed.FolderChannels").getMethod("invoke", Object.class);
      showChannels.invoke(drawer, result);
      return true;
    } catch (Throwable error) {
      Log.w(TAG, "channels fallback: " + error.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * Builds the reflective request object for playing from a folder: urls, names and logos follow
   * the order of live, every seen flag is true, and selectedIndex points into those lists.
   */
  static Object request(Data current, String title, String account, int[] live,
      int selectedIndex) throws Exception {
    final ArrayList<String> urls = new ArrayList<>(live.length);
    final ArrayList<String> names = new ArrayList<>(live.length);
    final ArrayList<String> logos = new ArrayList<>(live.length);
    final boolean[] seen = new boolean[live.length];
    for (int i = 0; i < live.length; i++) {
      urls.add(current.url(live[i]));
      names.add(current.names[live[i]]);
      logos.add(current.logos[live[i]]);
      seen[i] = true;
    }
    final ArrayList<String> folders = new ArrayList<>(current.catIds.size() + 1);
    final ArrayList<String> folderNames = new ArrayList<>(current.catIds.size() + 1);
    // The favourites entry always comes first, so catalog folder i sits at position i + 1 in
    // folders and folderNames.
    folders.add(FAV);
    folderNames.add(LiveSession.favoriteName());
    folders.addAll(current.catIds);
    folderNames.addAll(current.catNames);
    final ArrayList<String> da = new ArrayList<>(), db = new ArrayList<>(), dc = new ArrayList<>();
    // The three extra lists go to LiveSession.dubs together with the catalog before being passed
    // to the constructor.
    LiveSession.dubs(current, da, db, dc);
    final Constructor<?> constructor = Class.forName("unnamed.PlayerRequest").getConstructor(
        ArrayList.class, ArrayList.class, int.class, boolean[].class,
        ArrayList.class, ArrayList.class, boolean.class, ArrayList.class,
        ArrayList.class, ArrayList.class, ArrayList.class,
        String.class, String.class);
    return constructor.newInstance(urls, names, selectedIndex, seen, da, db, true, dc,
        logos, folders, folderNames, title, account);
  }

  /**
   * Returns an empty string for an id not in catIds; with duplicate ids the first name wins.
   */
  static String catName(Data current, String category) {
    final int index = current.catIds.indexOf(category);
    return index >= 0 ? current.catNames.get(index) : "";
  }

  /**
   * One catalog snapshot: ids, names and logos are parallel arrays indexed by channel position,
   * and load fills byCat, rowById and the folder lists before publishing the snapshot through
   * data.
   */
  static final class Data {
    final String scope;
    final String fingerprint;
    final String prefix;
    final int[] ids;
    final String[] names;
    final String[] logos;
    final List<String> catIds = new ArrayList<>();
    final List<String> catNames = new ArrayList<>();
    final Map<String, int[]> byCat = new HashMap<>();
    final Map<Integer, Integer> rowById = new HashMap<>();
    final Map<String, String> catOfRow = new HashMap<>();

    Data(String scope, String fingerprint, String prefix, int[] ids,
         String[] names, String[] logos) {
      this.scope = scope;
      this.fingerprint = fingerprint;
      this.prefix = prefix;
      this.ids = ids;
      this.names = names;
      this.logos = logos;
    }

    /**
     * Joins prefix, channel id and .ts; prefix P/ and id 42 give P/42.ts.
     */
    String url(int index) {
      return prefix + ids[index] + ".ts";
    }
  }

  /**
   * Streaming reader with one character of lookahead; it understands arrays, strings, numbers,
   * true, false and null, and skips objects, yielding null for each.
   */
  static final class Json {
    private final Reader reader;
    /**
     * -2 marks an empty lookahead, because -1 already means end of input.
     */
    private int peeked = -2;

    Json(Reader reader) {
      this.reader = reader;
    }

    private int peekRaw() throws IOException {
      if (peeked == -2) peeked = reader.read();
      return peeked;
    }

    private int next() throws IOException {
      final int value = peekRaw();
      peeked = -2;
      return value;
    }

    /**
     * Commas are skipped like whitespace, so [1,,2] reads as [1, 2].
     */
    int skipSpace() throws IOException {
      int value;
      while ((value = peekRaw()) == ' ' || value == '\n' || value == '\r'
          || value == '\t' || value == ',') next();
      return value;
    }

    List<Object> array() throws IOException {
      if (skipSpace() != '[') throw new IOException("array");
      next();
      final ArrayList<Object> values = new ArrayList<>(10);
      while (true) {
        final int value = skipSpace();
        if (value == ']') { next(); return values; }
        if (value == -1) throw new IOException("eof");
        values.add(value());
      }
    }

    private Object value() throws IOException {
      final int first = skipSpace();
      if (first == '[') return array();
      if (first == '"') return string();
      if (first == '{') { skipObject(); return null; }
      final StringBuilder atom = new StringBuilder();
      int value;
      while ((value = peekRaw()) != -1 && value != ',' && value != ']'
          && value != '}' && value != ' ' && value != '\n'
          && value != '\r' && value != '\t') atom.append((char) next());
      final String text = atom.toString();
      if (text.equals("null")) return null;
      if (text.equals("true")) return Boolean.TRUE;
      if (text.equals("false")) return Boolean.FALSE;
      try {
        // A dot or exponent gives a Double, otherwise a Long; text that parses as neither becomes
        // an IOException.
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
          return Double.parseDouble(text);
        return Long.parseLong(text);
      } catch (NumberFormatException error) {
        throw new IOException("number");
      }
    }

    /**
     * Tracks nesting and quoted text so brackets inside strings do not count; it returns once
     * depth falls back to 0 after the opening brace.
     */
    private void skipObject() throws IOException {
      int depth = 0;
      boolean inText = false;
      while (true) {
        final int value = next();
        if (value == -1) throw new IOException("eof");
        if (inText) {
          if (value == '\\') next();
          else if (value == '"') inText = false;
          continue;
        }
        if (value == '"') inText = true;
        else if (value == '{' || value == '[') depth++;
        else if (value == '}' || value == ']') {
          depth--;
          if (depth == 0) return;
        }
      }
    }

    private String string() throws IOException {
      next();
      final StringBuilder text = new StringBuilder(24);
      while (true) {
        int value = next();
        if (value == -1) throw new IOException("eof");
        if (value == '"') return text.toString();
        if (value != '\\') { text.append((char) value); continue; }
        switch (value = next()) {
          case 'n': text.append('\n'); break;
          case 'r': text.append('\r'); break;
          case 't': text.append('\t'); break;
          case 'b': text.append('\b'); break;
          case 'f': text.append('\f'); break;
          // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two escapes and
          // is appended as two chars.
          case 'u': {
            final char[] code = new char[4];
            for (int i = 0; i < 4; i++) code[i] = (char) next();
            text.append((char) Integer.parseInt(new String(code), 16));
            break;
          }
          // Any other escaped character, such as a quote, backslash or slash, is appended as it
          // is.
          default: text.append((char) value);
        }
      }
    }
  }
}
