/*
 * Reads list titles out of adapter items by reflection and filters them by case- and
 * accent-insensitive word matching. titles caches one array per adapter and starts normalizing it
 * on WORKER. filter later fills any gaps and returns the matching indices. WORKER is
 * single-threaded and shared with SearchAsync, so normalization and filtering run one after
 * another.
 */
package com.raldetor.fix.player;

import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class SearchIndex {

    static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "KaserSearch");
                    t.setDaemon(true);
                    return t;
                }
            });

    private static final Map<ListAdapter, Entry> TITLES =
            new WeakHashMap<ListAdapter, Entry>();

    /**
     * Weakly keyed by array identity, since arrays do not override equals; a normalized copy lives
     * only as long as its titles array.
     */
    private static final Map<String[], String[]> NORMALIZED =
            Collections.synchronizedMap(new WeakHashMap<String[], String[]>());

    private static final int PROBES = 8;

    private static Field titleField;
    private static Class<?> fieldOwner;

    private SearchIndex() {}

    public static String[] titles(ListAdapter adapter) throws ReflectiveOperationException {
        int n = adapter.getCount();
        String[] probe = probe(adapter, n);
        Entry cached = TITLES.get(adapter);
        // The cache is judged valid only by the count and up to eight sampled titles.
        if (cached != null && cached.count == n && Arrays.equals(cached.probe, probe)) {
            return cached.titles;
        }
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) titles[i] = title(adapter, i);
        TITLES.put(adapter, new Entry(n, probe, titles));
        normalizedFor(titles);
        return titles;
    }

    private static String[] probe(ListAdapter adapter, int n) throws ReflectiveOperationException {
        if (n <= 0) return new String[0];
        int k = Math.min(PROBES, n);
        String[] out = new String[k];
        for (int i = 0; i < k; i++) {
            // Spreads the samples evenly from first to last; n=100 gives 0,14,28,42,56,70,84,99.
            // The long cast keeps i*(n-1) from overflowing.
            int idx = (k == 1) ? 0 : (int) ((long) i * (n - 1) / (k - 1));
            out[i] = title(adapter, idx);
        }
        return out;
    }

    public static String title(ListAdapter adapter, int index)
            throws ReflectiveOperationException {
        Object item = adapter.getItem(index);
        if (item == null) return "";
        Field f;
        synchronized (SearchIndex.class) {
            Class<?> cls = item.getClass();
            // Remembers one class and its field, so a different item class triggers a new lookup.
            // getField finds only public fields and throws NoSuchFieldException when k is absent.
            if (cls != fieldOwner || titleField == null) {
                f = cls.getField("k");
                f.setAccessible(true);
                fieldOwner = cls;
                titleField = f;
            } else {
                f = titleField;
            }
        }
        Object v = f.get(item);
        // Null or non-String values read as an empty title.
        return v instanceof String ? (String) v : "";
    }

    /**
     * Returns the cached array at once. A new array is registered under the lock so concurrent
     * callers share it, and its slots stay null until fill runs. If WORKER rejects the task,
     * filter fills them later.
     */
    public static String[] normalizedFor(final String[] titles) {
        final String[] normalized;
        synchronized (NORMALIZED) {
            String[] cached = NORMALIZED.get(titles);
            if (cached != null) return cached;
            normalized = new String[titles.length];
            NORMALIZED.put(titles, normalized);
        }
        try {
            WORKER.execute(new Runnable() {
                @Override public void run() {
                    try { fill(titles, normalized); } catch (Throwable ignored) {}
                }
            });
        } catch (RuntimeException ignored) {
        }
        return normalized;
    }

    private static void fill(String[] titles, String[] normalized) {
        // Locking the array keeps the background fill and filter's fill from writing at the same
        // time; slots already filled are skipped.
        synchronized (normalized) {
            int n = Math.min(titles.length, normalized.length);
            for (int i = 0; i < n; i++) {
                if (normalized[i] == null) normalized[i] = normalize(titles[i]);
            }
        }
    }

    public static int[] filter(String[] titles, String[] normalized, String query) {
        String q = normalize(query);
        // An empty query matches every index, in order.
        if (q.isEmpty()) {
            int[] all = new int[normalized.length];
            for (int i = 0; i < all.length; i++) all[i] = i;
            return all;
        }
        // normalize trims, so the split yields no empty leading word. Every word must occur as a
        // substring: "sport news" matches "world news sport".
        String[] words = q.split("\\s+");
        // Completes any slots the background task has not reached.
        fill(titles, normalized);
        int[] out = new int[normalized.length];
        int k = 0;
        for (int i = 0; i < normalized.length; i++) {
            String text = normalized[i];
            if (text == null) text = "";
            boolean ok = true;
            for (String w : words) {
                if (!text.contains(w)) { ok = false; break; }
            }
            if (ok) out[k++] = i;
        }
        return Arrays.copyOf(out, k);
    }

    public static boolean blank(String query) {
        return normalize(query).isEmpty();
    }

    static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which the loop
        // drops, so "Café" becomes "cafe". ROOT lowercasing avoids locale-specific case rules.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            int t = Character.getType(c);
            if (t == Character.NON_SPACING_MARK
                    || t == Character.COMBINING_SPACING_MARK
                    || c == 0x0640) {
                continue;
            }
            if (c == 0x0649) c = 0x064A;
            // Each ten-character range maps by offset onto '0'..'9', so 0x0663 becomes '3'.
            if (c >= 0x0660 && c <= 0x0669) c = (char) (c - 0x0660 + '0');
            if (c >= 0x06F0 && c <= 0x06F9) c = (char) (c - 0x06F0 + '0');
            b.append(c);
        }
        return b.toString().trim();
    }

    /**
     * Snapshot of an adapter's count, sampled titles and full title array.
     */
    private static final class Entry {
        final int count;
        final String[] probe;
        final String[] titles;
        Entry(int count, String[] probe, String[] titles) {
            this.count = count;
            this.probe = probe;
            this.titles = titles;
        }
    }
}
