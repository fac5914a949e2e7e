/*
 * Sends the user from a history item to the matching live channel in the host player, step by
 * step. start() creates the one shared Pending and prepares an OriginalHistoryFrame, then presses
 * back and has home() poll until an accessibility click on the live entry goes through. launch()
 * intercepts the request-code-4242 start that follows. If a channel URL matches, it points the
 * shared ticket at that index; otherwise next() asks an adapter for each folder's channels and
 * reports a title match through result(). After acceptance, watchReturn() waits for the user to
 * come back and clicks the viewing-history entry. Every delayed step compares its Pending with the
 * static pending and stops once the attempt is replaced, cancelled or past its deadline.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.raldetor.fix.Reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class OriginalHistoryRoute {
    /**
     * Main-looper handler; every retry, poll and watchdog in this class is posted through it.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The single live attempt. Callbacks compare their own Pending with this field by identity, so
     * replacing or clearing it makes older callbacks return without acting.
     */
    static Pending pending;

    /**
     * Mutable state of one attempt, shared by start, home, launch, next, cancel and watchReturn.
     */
    static final class Pending {
        Activity activity;
        String scope;
        long epoch;
        String id;
        String title;
        String url;
        /**
         * Elapsed-realtime deadline, first 22000 ms after creation; watchReturn shortens it to
         * 1800 ms after the user comes back.
         */
        long end;
        OriginalHistoryFrame frame;
        /**
         * Set once the exact-match launch has gone ahead; cancel then sends no "back" result, and
         * folder listeners drop their callbacks.
         */
        boolean accepted;
        boolean returned;
        /**
         * Latched true the first time the activity is seen without window focus after acceptance.
         */
        boolean hadAway;
        boolean initialized;
        /**
         * True between home() clicking the live entry and watchReturn clicking viewing history;
         * launch intercepts only while it is set.
         */
        boolean opening;
        int scans;
        /**
         * Folders still to query; scanned holds every folder already requested, so a repeated name
         * is skipped.
         */
        ArrayDeque<String> folders = new ArrayDeque<>();
        Set<String> scanned = new HashSet<>();
        /**
         * Data of the intercepted launch. While it is non-null and the attempt is not accepted,
         * cancel owes the activity a "back" result.
         */
        Object data;
        Intent intent;
        int code;

        Pending(Activity activity, WatchShelfData.Item item, String url) {
            this.activity = activity;
            this.scope = WatchShelfData.scope(activity);
            // The epoch is captured so that current() fails once WatchShelfData reports a
            // different epoch for this scope.
            this.epoch = WatchShelfData.epoch(activity, scope);
            this.id = item.id;
            this.title = item.title;
            this.url = url;
            this.end = SystemClock.elapsedRealtime() + 22000L;
        }
    }

    /**
     * True only while p is still the shared attempt, its activity is neither finishing nor
     * destroyed, and WatchShelfData.valid accepts the captured scope and epoch.
     */
    static boolean current(Pending p) {
        return pending == p && !p.activity.isFinishing() && !p.activity.isDestroyed()
                && WatchShelfData.valid(p.activity, p.scope, p.epoch);
    }

    /**
     * Reads a field by name from the runtime class of value; a null value throws
     * NullPointerException from getClass().
     */
    static Object get(Object value, String field) throws Exception {
        return Reflect.field(value.getClass(), field).get(value);
    }

    /**
     * Answers the intercepted launch by calling the activity's onActivityResult directly with
     * request code 4242 and result code -1 (RESULT_OK). If field "p" is null it throws and
     * delivers nothing. The extras are action and index, plus catId only when it is non-null.
     */
    static void result(Pending p, String action, String catId, int index) throws Exception {
        if (get(p.activity, "p") == null) {
            throw new IllegalStateException("missing native callback");
        }
        // The launch answered here started no player, so its ticket is freed as a player would.
        Class<?> holder = Class.forName("unnamed.PendingRequests");
        Reflect.method(holder, "remove", new Class<?>[]{String.class}).invoke(Reflect.field(holder, "INSTANCE")
                .get(null), p.intent.getStringExtra("syrotec.player.request"));
        Intent data = new Intent().putExtra("action", action)
                .putExtra("index", index);
        if (catId != null) {
            data.putExtra("catId", catId);
        }
        Reflect.method(p.activity.getClass(), "onActivityResult", new Class<?>[]{int.class,
                int.class, Intent.class}).invoke(p.activity, 4242, -1, data);
    }

    /**
     * A second call for the same attempt returns at once because pending is already cleared. Any
     * failure while sending the "back" result is swallowed, so the frame release and the fail
     * notice still happen.
     */
    static void cancel(Pending p) {
        if (pending != p) {
            return;
        }
        pending = null;
        if (p.frame != null) {
            p.frame.release();
        }
        try {
            if (p.data != null && !p.accepted && get(p.activity, "p") != null) {
                result(p, "back", null, -1);
            }
        } catch (Exception ignored) {
        }
        // The URL and data are cleared so that later steps holding p cannot reuse them.
        p.url = null;
        p.data = null;
        if (!p.activity.isFinishing() && !p.activity.isDestroyed()) {
            OriginalHistoryChannel.fail(p.activity);
        }
    }

    /**
     * Joins text and description and splits on newlines, so each line becomes a candidate label,
     * and null values count as empty. Example: text "Movies\nNew" with no description gives
     * "Movies\nNew\n", which splits to ["Movies", "New"] because trailing empty strings are
     * dropped.
     */
    static String[] labels(AccessibilityNodeInfo n) {
        String text = String.valueOf(n.getText() == null ? "" : n.getText());
        String d = String.valueOf(n.getContentDescription() != null ? n.getContentDescription() : "");
        return (text + "\n" + d).split("\n");
    }

    /**
     * Clicks the live entry (forward false) or the viewing-history entry (forward true) through
     * the bridge's accessibility provider. It returns false unless the root view belongs to this
     * activity, is shown and focused, and the view map has at most 400 entries. It also needs
     * clickable visible nodes labelled Movies and Series, as a check for the home screen, and
     * exactly one matching target.
     */
    static boolean homeAction(Activity activity, boolean forward) throws Exception {
        Object previous = OriginalHistoryChannel.bridge.get();
        if (!(previous instanceof AccessibilityNodeProvider)) {
            return false;
        }
        View root = (View) get(previous, "a");
        if (OriginalHistoryChannel.owner(root) != activity || !root.isShown() || !root.hasWindowFocus()) {
            return false;
        }
        Map<?, ?> views = (Map<?, ?>) get(previous, "g");
        if (views.size() > 400) {
            return false;
        }
        AccessibilityNodeProvider provider = (AccessibilityNodeProvider) previous;
        int target = -1;
        boolean movies = false;
        boolean series = false;
        for (Object key : new ArrayList<>(views.keySet())) {
            if (!(key instanceof Integer)) {
                continue;
            }
            AccessibilityNodeInfo n = provider.createAccessibilityNodeInfo((Integer) key);
            if (n == null) {
                continue;
            }
            try {
                if (!n.isClickable() || !n.isVisibleToUser()) {
                    continue;
                }
                String[] text = labels(n);
                movies |= OriginalHistoryChannel.has(text, "Movies", "الأفلام", "أفلام");
                series |= OriginalHistoryChannel.has(text, "Series", "المسلسلات", "مسلسلات");
                boolean match = forward
                        ? OriginalHistoryChannel.has(text, "Viewing history", "سجلّك", "سجل المشاهدة")
                        : OriginalHistoryChannel.has(text, "Live TV", "Live channels", "البث المباشر");
                if (match) {
                    // A second matching node makes the target ambiguous, so nothing is clicked.
                    if (target != -1) {
                        return false;
                    }
                    target = (Integer) key;
                }
            } finally {
                // Each node info is recycled in finally, which also covers the continue and
                // early-return paths.
                n.recycle();
            }
        }
        // The result is whatever performAction reports, so a refused click counts as not done and
        // callers retry.
        return movies && series && target != -1 && provider.performAction(target, AccessibilityNodeInfo.ACTION_CLICK, null);
    }

    /**
     * Throws unless the item kind is 0, OriginalHistoryChannel.heading is true and activity field
     * "p" is null. A still-current, unaccepted attempt makes this call a no-op; any other previous
     * attempt has its frame released and is replaced without cancel's back result or fail notice.
     */
    static void start(Activity activity, WatchShelfData.Item item, String url) throws Exception {
        if (item.kind != 0 || !OriginalHistoryChannel.heading || get(activity, "p") != null) {
            throw new IllegalStateException();
        }
        if (pending != null) {
            if (current(pending) && !pending.accepted) {
                return;
            }
            if (pending.frame != null) {
                pending.frame.release();
            }
            pending = null;
        }
        Pending current = new Pending(activity, item, url);
        // The view handed to the frame is field "a" of the bridge object.
        Object bridge = get(OriginalHistoryChannel.bridge.get(), "a");
        current.frame = new OriginalHistoryFrame(activity, (View) bridge);
        // Stored once the frame exists, so a start that throws leaves no attempt behind.
        pending = current;
        current.frame.prepare(() -> {
            if (!current(current)) {
                cancel(current);
                return;
            }
            // After the frame is ready, back is pressed first, and home() starts polling 50 ms
            // later.
            activity.onBackPressed();
            ui.postDelayed(() -> home(current), 50L);
        });
        // Watchdog set 100 ms after the 22000 ms deadline; it cancels only if this attempt is
        // still pending and was never accepted.
        ui.postDelayed(() -> {
            if (pending == current && !current.accepted) {
                cancel(current);
            }
        }, 22100L);
    }

    /**
     * Polls every 120 ms until the live entry has been clicked, the attempt stops being current,
     * or the deadline passes. Exceptions from homeAction count as not ready yet.
     */
    static void home(Pending p) {
        if (pending != p) {
            return;
        }
        if (!current(p) || SystemClock.elapsedRealtime() > p.end) {
            cancel(p);
            return;
        }
        try {
            if (!p.opening && homeAction(p.activity, false)) {
                p.opening = true;
                Log.i("KaserHistory", "Original live route requested");
                return;
            }
        } catch (Exception ignored) {
        }
        ui.postDelayed(() -> home(p), 120L);
    }

    /**
     * Under the lock held in static field "INSTANCE" of PendingRequests, returns the current ticket
     * from static field "pending". It throws "stale ticket" when there is none or when the ticket's
     * "first" differs from the intent's "syrotec.player.request" extra.
     */
    static Object pairFor(Intent intent) throws Exception {
        Class<?> holder = Class.forName("unnamed.PendingRequests");
        synchronized (Reflect.field(holder, "INSTANCE").get(null)) {
            Object ticket = Reflect.field(holder, "pending").get(null);
            if (ticket == null || !Objects.equals(intent.getStringExtra("syrotec.player.request"), get(ticket, "first"))) {
                throw new IllegalStateException("stale ticket");
            }
            return ticket;
        }
    }

    /**
     * Returns the index of the first string URL with the same scheme and authority, the same
     * number of path segments and identical segments except the last, whose last segment before
     * its first dot equals p.id. It returns -1 if none match, and skips non-strings. Example: url
     * ".../live/u/k/9.ts", id "123", entry ".../live/u/k/123.m3u8" gives name "123", a match.
     */
    static int find(Pending p, List<?> list) {
        Uri target = Uri.parse(p.url);
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof String)) {
                continue;
            }
            Uri value = Uri.parse((String) list.get(i));
            if (!Objects.equals(target.getScheme(), value.getScheme())
                    || !Objects.equals(target.getEncodedAuthority(), value.getEncodedAuthority())) {
                continue;
            }
            List<String> valueSegs = value.getPathSegments();
            List<String> targetSegs = target.getPathSegments();
            if (valueSegs.size() != targetSegs.size()
                    || !valueSegs.subList(0, valueSegs.size() - 1).equals(targetSegs.subList(0, targetSegs.size() - 1))) {
                continue;
            }
            String last = value.getLastPathSegment();
            String name = last == null ? null : last.split("\\.", 2)[0];
            if (name != null && name.equals(p.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the launch through MobileLiveControls.launchNative. A RuntimeException thrown inside
     * is rethrown as is; any other cause, and any reflective failure, is wrapped in
     * IllegalStateException.
     */
    static void original(Activity activity, Intent intent, int code) {
        try {
            Reflect.method(Class.forName("com.veltavia.syrotec.MobileLiveControls"),
                    "launchNative", new Class<?>[]{Activity.class, Intent.class, int.class})
                    .invoke(null, activity, intent, code);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes the launch through untouched unless it comes from the pending attempt's activity, is
     * not yet accepted, has code 4242, was opened by home(), and carries the
     * "evo.live.static_transition" extra set to true.
     */
    public static void launch(Activity activity, Intent intent, int code) {
        Pending p = pending;
        if (p == null || p.activity != activity || p.accepted || code != 4242
                || !p.opening || !intent.getBooleanExtra("evo.live.static_transition", false)) {
            original(activity, intent, code);
            return;
        }
        try {
            Object pair = pairFor(intent);
            Object data = get(pair, "second");
            if (!Boolean.TRUE.equals(get(data, "isLive"))) {
                original(activity, intent, code);
                return;
            }
            // Data, intent and code are stored before the current() check, so a cancel from that
            // point answers the activity with "back".
            p.data = data;
            p.intent = intent;
            p.code = code;
            if (!current(p)) {
                throw new IllegalStateException();
            }
            List<?> channels = (List<?>) get(data, "channels");
            List<?> folders = (List<?>) get(data, "keys");
            int exact = find(p, channels);
            if (exact >= 0) {
                Class<?> holder = Class.forName("unnamed.PendingRequests");
                // Rebuilds the data with the arguments taken from fields a to m in order, except
                // exact in third place and true in seventh.
                Object ticket = data.getClass().getConstructor(ArrayList.class, ArrayList.class,
                        int.class, boolean[].class, ArrayList.class, ArrayList.class, boolean.class,
                        ArrayList.class, ArrayList.class, ArrayList.class, ArrayList.class,
                        String.class, String.class).newInstance(channels, get(data, "channelNames"), exact,
                        get(data, "channelLocked"), get(data, "dubNames"), get(data, "dubKeys"), true, get(data, "dubTypes"),
                        get(data, "channelLabels"), folders, get(data, "values"), get(data, "contextKey"), get(data, "sourceLabel"));
                Object exactTicket = pair.getClass().getConstructor(Object.class, Object.class)
                        .newInstance(get(pair, "first"), ticket);
                Object lock = Reflect.field(holder, "INSTANCE").get(null);
                synchronized (lock) {
                    // The ticket is read again under the same lock, so the swap happens only if no
                    // other request replaced it after the first read.
                    if (pairFor(intent) != pair) {
                        throw new IllegalStateException();
                    }
                    Reflect.field(holder, "pending").set(null, exactTicket);
                }
                // The exact index is written both into activity field "r" and into the intent's
                // "index" extra before the launch.
                Reflect.field(activity.getClass(), "r").setInt(activity, exact);
                intent.putExtra("index", exact);
                int exactChannels = channels.size();
                int exactFolders = folders.size();
                int exactScans = p.scans;
                Log.i("KaserHistory", "Matched exact live ID; channels=" + exactChannels
                        + " folders=" + exactFolders + " examined=" + exactScans);
                original(activity, intent, code);
                // Accepted is set only after original() returns; if it throws, the catch cancels
                // and, with accepted still false, sends "back".
                p.accepted = true;
                p.data = null;
                p.intent = null;
                p.url = null;
                ui.postDelayed(() -> watchReturn(p), 200L);
                return;
            }
            // The folder queue is filled only on the first intercepted launch. Empty names and
            // names starting with "__" are left out.
            if (!p.initialized) {
                p.initialized = true;
                for (Object folder : folders) {
                    if (folder instanceof String && !((String) folder).isEmpty()
                            && !((String) folder).startsWith("__")) {
                        p.folders.add((String) folder);
                    }
                }
            }
            next(p);
        } catch (Exception e) {
            Log.w("KaserHistory", "Queue unavailable: " + e.getClass().getSimpleName());
            cancel(p);
        }
    }

    /**
     * Queries one folder at a time. An empty queue or a passed deadline cancels the attempt, and
     * an already scanned folder is skipped by reposting.
     */
    static void next(Pending p) {
        if (pending != p) {
            return;
        }
        if (!current(p) || SystemClock.elapsedRealtime() > p.end) {
            cancel(p);
            return;
        }
        String folder = p.folders.pollFirst();
        if (folder == null) {
            cancel(p);
            return;
        }
        if (!p.scanned.add(folder)) {
            ui.post(() -> next(p));
            return;
        }
        try {
            Object adapter = Reflect.field(Class.forName("unnamed.yg1"), "s").get(null);
            Class<?> listenerType = Class.forName("unnamed.ci0");
            if (adapter == null) {
                throw new IllegalStateException();
            }
            // A dynamic ci0 listener answers the Object methods itself and hands every other call
            // to the main handler.
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(),
                    new Class<?>[]{listenerType}, (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            if (method.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            }
                            if (method.getName().equals("equals")) {
                                return proxy == args[0];
                            }
                            // toString and every other Object method return this fixed label.
                            return "HistoryFolder";
                        }
                        ui.post(() -> {
                            // Callbacks that arrive after acceptance or after the attempt ended
                            // are dropped.
                            if (!current(p) || p.accepted) {
                                return;
                            }
                            try {
                                // Only method "a" with a List first argument is inspected. The
                                // first Map whose cleaned "name" equals the title is reported as
                                // "pick" with the folder and its index; otherwise the next folder
                                // is queried.
                                if (method.getName().equals("a") && args != null && args[0] instanceof List<?>) {
                                    List<?> channels = (List<?>) args[0];
                                    for (int i = 0; i < channels.size(); i++) {
                                        if (channels.get(i) instanceof Map<?, ?>
                                                && p.title.equals(OriginalHistoryChannel.clean(
                                                String.valueOf(((Map<?, ?>) channels.get(i)).get("name"))))) {
                                            result(p, "pick", folder, i);
                                            return;
                                        }
                                    }
                                }
                                next(p);
                            } catch (Exception ignored) {
                                cancel(p);
                            }
                        });
                        return null;
                    });
            // Counts the folder requests; the total is logged when an exact match is found.
            p.scans++;
            // Starts the adapter's asynchronous fetch of this folder's "channels", with results
            // coming back through the listener.
            Reflect.method(adapter.getClass(), "a", new Class<?>[]{String.class, Object.class, listenerType})
                    .invoke(adapter, "channels", folder, listener);
        } catch (Exception e) {
            cancel(p);
        }
    }

    /**
     * Polls every 220 ms after acceptance and every 70 ms once the user has returned. A return
     * means focus comes back after being lost while field "p" is null; the first one opens an 1800
     * ms window. In that window viewing history is clicked once, and the attempt ends when heading
     * is set or the window runs out. A non-current attempt, or any exception, ends it without
     * cancel's back result or fail notice.
     */
    static void watchReturn(Pending p) {
        if (pending != p) {
            return;
        }
        if (!current(p)) {
            if (p.frame != null) {
                p.frame.release();
            }
            pending = null;
            return;
        }
        if (!p.activity.hasWindowFocus()) {
            p.hadAway = true;
        }
        try {
            if (p.hadAway && p.activity.hasWindowFocus() && get(p.activity, "p") == null) {
                if (!p.returned) {
                    p.returned = true;
                    p.end = SystemClock.elapsedRealtime() + 1800L;
                }
                if (OriginalHistoryChannel.heading || SystemClock.elapsedRealtime() > p.end) {
                    p.frame.release();
                    pending = null;
                    return;
                }
                if (p.opening && homeAction(p.activity, true)) {
                    p.opening = false;
                }
            }
        } catch (Exception ignored) {
            p.frame.release();
            pending = null;
            return;
        }
        ui.postDelayed(() -> watchReturn(p), p.returned ? 70L : 220L);
    }
}
