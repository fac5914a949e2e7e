/*
 * Moves a live player window to a new folder queue without closing it, by driving the host and
 * player activities through reflection. bindHost remembers the activity launched with the
 * static-transition flag, and bindPlayer remembers a player only if a Binding can resolve every
 * target on it. request records a Pending and sends a "pick" result to the host's
 * onActivityResult; the host then calls accept with its stored response, which is matched against
 * the Pending and applied in place by Binding.apply. All state is static and main-thread only: one
 * Pending at a time, plus the last cancelled category, index and time.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.raldetor.fix.Reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MobileLiveControlsSwitch {
    /**
     * Intent extra whose string identifies the stored queue entry; queued compares it with the
     * entry and consume passes it on.
     */
    private static final String KEY = "syrotec.player.request";
    private static final String TAG = "EvoLiveSwitch";
    /**
     * Only request posts to this handler, so removeCallbacksAndMessages(null) on it clears just
     * the 8-second notice.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Weak references do not keep finished activities alive; a cleared reference makes request and
     * accept decline.
     */
    private static WeakReference<Activity> host = new WeakReference<>(null);
    private static WeakReference<Activity> player = new WeakReference<>(null);
    /**
     * At most one in-flight request; cleared by cancel, the timeout, or accept.
     */
    private static Pending pending;
    /**
     * Snapshot of the last cancelled request, honoured by accept for 10 seconds after cancelledAt.
     */
    private static long cancelledAt;
    private static String cancelledCategory;
    private static int cancelledIndex;

    private static Object get(Object o, String name) throws Exception { return Reflect.field(o.getClass(), name).get(o); }
    private static void set(Object o, String name, Object v) throws Exception { Reflect.field(o.getClass(), name).set(o, v); }
    private static boolean alive(Activity a) { return a != null && !a.isFinishing() && !a.isDestroyed(); }
    /**
     * Live means alive, "isLive" is Boolean.TRUE (null or false fails), "liveOverlay" set and
     * "spareExoPlayer" null; reflective failures throw rather than return false.
     */
    private static boolean live(Activity a) throws Exception { return alive(a) && Boolean.TRUE.equals(get(a, "isLive")) && get(a, "liveOverlay") != null && get(a, "spareExoPlayer") == null; }
    /**
     * Resolves through the activity's own class loader so the hosting app's classes are found.
     */
    private static Class<?> type(Activity a, String n) throws Exception { return Class.forName(n, true, a.getClassLoader()); }

    /**
     * Chooses the text by the first configured locale: the Arabic string when its language is
     * "ar", English otherwise; nothing is shown for a finishing or destroyed activity.
     */
    private static void note(Activity a, String ar, String en) {
        if (!alive(a)) return;
        boolean arabic = "ar".equals(a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Toast.makeText(a, arabic ? ar : en, Toast.LENGTH_LONG).show();
    }

    public static void bindHost(Activity activity, Intent intent) {
        // Only an intent with the static-transition extra set to true replaces the host; other
        // launches leave it unchanged.
        if (intent != null && intent.getBooleanExtra("evo.live.static_transition", false)) host = new WeakReference<>(activity);
    }

    /**
     * Building a Binding is only a probe: if any target is missing it throws, player stays
     * unchanged and the ordinary handoff remains. playerObj is not read.
     */
    public static void bindPlayer(Activity activity, Object playerObj) {
        try {
            if (!live(activity)) return;
            new Binding(activity);
            player = new WeakReference<>(activity);
            Log.i(TAG, "In-place live handoff available");
        } catch (Exception | LinkageError e) {
            Log.w(TAG, "Original handoff retained: " + e.getClass().getSimpleName());
        }
    }

    public static boolean request(Activity player, int index, String action) {
        // Any action other than "pick" cancels this player's request and returns false so the
        // caller handles it as usual.
        if (!"pick".equals(action)) { cancel(player); return false; }
        try {
            Activity owner = host.get();
            if (MobileLiveControlsSwitch.player.get() != player || !alive(owner) || !live(player) || index < 0) return false;
            // A repeat while one request waits sends nothing; it reports true only if the waiting
            // request belongs to the same player.
            if (pending != null) return pending.screen.get() == player;
            if (get(owner, "p") == null) return false;
            String category = (String) get(player, "categoryId");
            if (category == null || category.isEmpty()) return false;
            // Pending is stored before the result is delivered, since the host may call accept
            // from inside onActivityResult.
            Pending waiting = new Pending(owner, player, category, index);
            pending = waiting;
            Intent response = new Intent().putExtra("index", index).putExtra("action", "pick").putExtra("catId", category);
            // Delivered with request code 4242 and RESULT_OK, carrying index, action and catId.
            Reflect.method(owner.getClass(), "onActivityResult", new Class<?>[] {int.class, int.class, Intent.class}).invoke(owner, 4242, android.app.Activity.RESULT_OK, response);
            UI.postDelayed(() -> {
                // The identity check keeps this timeout from clearing a newer request.
                if (pending == waiting) {
                    pending = null;
                    note(waiting.screen.get(), "تأخر تحميل المجلد. يمكنك الرجوع دون فقد بياناتك.", "Folder loading is taking longer. You can go back without losing your data.");
                }
            }, 8000);
            Log.i(TAG, "Requested folder queue without closing player window");
            return true;
        } catch (Exception | LinkageError e) {
            boolean queued = false;
            // After a failure, a null "p" on the host is taken to mean the result was delivered,
            // so the request stays pending and true is returned.
            try { queued = host.get() != null && get(host.get(), "p") == null; } catch (Exception ignored) {}
            if (!queued) pending = null;
            Log.w(TAG, "Handoff request: " + e.getClass().getSimpleName());
            return queued;
        }
    }

    /**
     * Only the owning player can cancel. The category, index and time are kept so accept can
     * answer a late response with back instead of applying it.
     */
    public static void cancel(Activity player) {
        if (pending != null && pending.screen.get() == player) {
            cancelledCategory = pending.category; cancelledIndex = pending.index; cancelledAt = SystemClock.uptimeMillis();
            pending = null;
            UI.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancels this activity's request and forgets it as player; a different bound player is left
     * alone.
     */
    public static void destroyed(Activity activity) {
        cancel(activity);
        if (player.get() == activity) player = new WeakReference<>(null);
    }

    /**
     * Returns the stored entry's "second" only when its "first" equals the intent's KEY extra, read under
     * the holder's lock "INSTANCE"; otherwise null.
     */
    private static Object queued(Activity receiver, Intent intent) throws Exception {
        Class<?> holder = type(receiver, "unnamed.PendingRequests");
        Object lock = Reflect.field(holder, "INSTANCE").get(null);
        synchronized (lock) {
            Object stored = Reflect.field(holder, "pending").get(null);
            return stored != null && intent.getStringExtra(KEY).equals(get(stored, "first")) ? get(stored, "second") : null;
        }
    }

    private static void consume(Activity receiver, Intent intent) throws Exception {
        Class<?> holder = type(receiver, "unnamed.PendingRequests");
        Object lock = Reflect.field(holder, "INSTANCE").get(null);
        Reflect.method(holder, "remove", new Class<?>[] {String.class}).invoke(lock, intent.getStringExtra(KEY));
    }

    /**
     * True means the response was handled here (applied, answered with back, or failed after a
     * request was sent); false leaves it to the host.
     */
    public static boolean accept(Activity receiver, Intent intent) {
        if (intent == null || !intent.getBooleanExtra("evo.live.static_transition", false)) return false;
        // Copied to a local because later steps and the catch block clear the static field.
        Pending transaction = pending;
        if (transaction == null && cancelledCategory == null) return false;
        try {
            Object request = queued(receiver, intent);
            if (request == null || !Boolean.TRUE.equals(get(request, "isLive"))) return false;
            String category = (String) get(request, "contextKey");
            int index = (Integer) get(request, "index");
            // Without a pending request the response can only answer a cancelled one. Example:
            // cancel at uptime 50000, response at 57000 gives age 7000 < 10000, so a matching
            // category and index sends back and returns true; at 61000 the snapshot is dropped and
            // false returned.
            if (transaction == null) {
                long age = SystemClock.uptimeMillis() - cancelledAt;
                if (age >= 0 && age < 10000 && category.equals(cancelledCategory) && index == cancelledIndex) {
                    cancelledCategory = null;
                    Intent back = new Intent().putExtra("action", "back");
                    Reflect.method(receiver.getClass(), "onActivityResult", new Class<?>[] {int.class, int.class, Intent.class}).invoke(receiver, 4242, Activity.RESULT_OK, back);
                    Log.i(TAG, "Ignored late queue after explicit back");
                    return true;
                }
                cancelledCategory = null;
                return false;
            }
            // A response reaching a different host than the one asked is left to that host.
            if (transaction.owner.get() != receiver) return false;
            Activity destination = transaction.screen.get();
            // With the player window gone, the queue is consumed and the host told to go back, so
            // nothing plays without a screen.
            if (!alive(destination)) {
                pending = null;
                consume(receiver, intent);
                Intent back = new Intent().putExtra("action", "back");
                Reflect.method(receiver.getClass(), "onActivityResult", new Class<?>[] {int.class, int.class, Intent.class}).invoke(receiver, 4242, Activity.RESULT_OK, back);
                return true;
            }
            // Cleared before the match check, so a mismatch also ends the request through the
            // catch block.
            pending = null;
            UI.removeCallbacksAndMessages(null);
            if (!category.equals(transaction.category) || index != transaction.index) throw new IllegalStateException("queue response mismatch");
            // A fresh Binding re-reads "liveOverlay" and "player" and rechecks live at apply time.
            Binding binding = new Binding(destination);
            binding.apply(request, intent);
            // Consumed only after apply succeeded; if apply throws, the stored queue stays.
            consume(receiver, intent);
            Log.i(TAG, "Queue applied in place; activity=" + System.identityHashCode(destination) + " player=" + System.identityHashCode(get(destination, "player")) + " elapsed_ms=" + (SystemClock.uptimeMillis() - transaction.started));
            return true;
        } catch (Exception | LinkageError e) {
            pending = null;
            UI.removeCallbacksAndMessages(null);
            Log.w(TAG, "Queue retained after handoff failure: " + e.getClass().getSimpleName());
            if (transaction != null) note(transaction.screen.get(), "تعذر تغيير المجلد. أعد المحاولة أو اضغط رجوع.", "Could not change folder. Try again or go back.");
            // Returning true when a request was in flight stops the host from also processing the
            // failed response.
            return transaction != null;
        }
    }

    /**
     * Host and player are held weakly; started is the creation uptime used for the elapsed time
     * logged on success.
     */
    private static final class Pending {
        final WeakReference<Activity> owner;
        final WeakReference<Activity> screen;
        final String category;
        final int index;
        final long started = SystemClock.uptimeMillis();
        Pending(Activity owner, Activity screen, String category, int index) {
            this.owner = new WeakReference<>(owner); this.screen = new WeakReference<>(screen);
            this.category = category; this.index = index;
        }
    }

    /**
     * Construction resolves every field and method that apply and start use, so an incomplete
     * target fails before any state is written.
     */
    private final static class Binding {
        final Activity a;
        final Object menu;
        final Object engine;
        /**
         * Fields apply overwrites and restores on failure; keep this list in step with the set
         * calls in apply.
         */
        final String[] fields = {"channels", "channelNames", "channelLocked", "dubNames", "dubKeys", "dubTypes", "channelLabels", "contextKey", "sourceLabel", "categoryId", "currentIndex", "selection", "catalog", "suppressZap", "lastError"};
        final java.lang.reflect.Method catalog, refresh, setItems, prepare, play, extractorFlags;
        final java.lang.reflect.Constructor<?> selection, row, watchdog;
        final Class<?> playerApi, window;

        Binding(Activity activity) throws Exception {
            a = activity;
            menu = get(activity, "liveOverlay");
            engine = get(activity, "player");
            if (menu == null || engine == null || !live(activity)) throw new IllegalStateException("not a live native player");
            for (String field : fields) Reflect.field(a.getClass(), field);
            for (String field : new String[] {"keyValue", "pendingItems", "boundKey", "currentIndex", "folderList", "list"}) Reflect.field(menu.getClass(), field);
            // apply writes "keyValue", so a final one is refused here before anything changes.
            if (Modifier.isFinal(Reflect.field(menu.getClass(), "keyValue").getModifiers())) throw new IllegalStateException("immutable menu category");
            playerApi = type(a, "androidx.media3.common.Player");
            window = type(a, "com.veltavia.syrotec.NativeLiveWindow");
            // Resolve every reflective target up front so a missing one fails the binding early.
            catalog = Reflect.method(window, "catalog", new Class<?>[] {List.class, List.class});
            setItems = Reflect.method(window, "setItems", new Class<?>[] {playerApi, List.class, int.class, long.class});
            prepare = Reflect.method(playerApi, "prepare", (Class<?>[]) null);
            play = Reflect.method(playerApi, "play", (Class<?>[]) null);
            refresh = Reflect.method(a.getClass(), "updateInfoOverlay", (Class<?>[]) null);
            extractorFlags = Reflect.method(get(a, "extractors").getClass(), "setTsExtractorFlags", new Class<?>[] {int.class});
            selection = type(a, "unnamed.ChannelSelection").getConstructor(int.class, int.class, boolean.class);
            row = type(a, "unnamed.ChannelItem").getConstructor(String.class, String.class);
            watchdog = type(a, "unnamed.SeekRunnable").getConstructor(int.class, int.class, Object.class);
            // Looked up only to prove they exist; start looks them up again.
            Reflect.method(a.getClass(), "computeTsFlags", new Class<?>[] {int.class});
            Reflect.method(a.getClass(), "getZapController", (Class<?>[]) null);
            Reflect.method(get(a, "playerView").getClass(), "setKeepContentOnPlayerReset", new Class<?>[] {boolean.class});
        }

        /**
         * On any failure during the writes or playback, the snapshot is written back and the old
         * item replayed before the exception is rethrown to accept.
         */
        void apply(Object q, Intent intent) throws Exception {
            ArrayList<String> links = (ArrayList<String>) get(q, "channels");
            ArrayList<String> names = (ArrayList<String>) get(q, "channelNames");
            ArrayList<String> sectionTitles = (ArrayList<String>) get(q, "channelLabels");
            int index = (Integer) get(q, "index");
            String category = (String) get(q, "contextKey");
            // Example: 3 links with index 3 is rejected; index 2 passes if names also has 3
            // entries and links[2] is non-empty.
            if (links.isEmpty() || index < 0 || index >= links.size() || names.size() != links.size() || links.get(index) == null || links.get(index).isEmpty()) throw new IllegalStateException("queue bounds");

            // Built before state is touched, so a failing constructor leaves the player unchanged.
            Object nextSelection = selection.newInstance(links.size(), index, true);
            Object nextCatalog = catalog.invoke(null, links, names);
            ArrayList<Object> nextGroups = new ArrayList<>();
            // Null names become empty strings and missing section titles are padded: 3 names with
            // 1 title gives titles [t0, "", ""].
            for (int i = 0; i < names.size(); i++) nextGroups.add(row.newInstance(names.get(i) == null ? "" : names.get(i), i < sectionTitles.size() && sectionTitles.get(i) != null ? sectionTitles.get(i) : ""));

            // Preserve the exact pre-transition state so a rejected response cannot remain half applied.
            LinkedHashMap<String, Object> screen = new LinkedHashMap<>();
            for (String field : fields) screen.put(field, get(a, field));
            LinkedHashMap<String, Object> container = new LinkedHashMap<>();
            for (String field : new String[] {"keyValue", "pendingItems", "boundKey", "currentIndex"}) container.put(field, get(menu, field));
            // Copied rather than referenced because the set is cleared in place below.
            LinkedHashSet<String> failed = new LinkedHashSet<>((Set<String>) get(a, "unsupportedSet"));
            Intent previous = a.getIntent();
            try {
                set(a, "channels", links); set(a, "channelNames", names); set(a, "channelLocked", get(q, "channelLocked")); set(a, "dubNames", get(q, "dubNames")); set(a, "dubKeys", get(q, "dubKeys")); set(a, "dubTypes", get(q, "dubTypes")); set(a, "channelLabels", sectionTitles); set(a, "contextKey", category); set(a, "sourceLabel", get(q, "sourceLabel")); set(a, "categoryId", category); set(a, "currentIndex", index); set(a, "selection", nextSelection); set(a, "catalog", nextCatalog); set(a, "suppressZap", false); set(a, "lastError", null); ((Set<String>) get(a, "unsupportedSet")).clear();
                set(menu, "keyValue", category); set(menu, "pendingItems", nextGroups); set(menu, "boundKey", category); set(menu, "currentIndex", index);
                // Later getIntent calls see the response; the old intent is restored on failure.
                a.setIntent(intent);
                Object controller = get(a, "playerView"); Reflect.method(controller.getClass(), "setKeepContentOnPlayerReset", new Class<?>[] {boolean.class}).invoke(controller, true);
                start(index, (List<Object>) nextCatalog, links.get(index));
                completeCollectionHandoff(category);
                refresh.invoke(a);
                ((BaseAdapter) ((ListView) get(menu, "folderList")).getAdapter()).notifyDataSetChanged();
            } catch (Exception | LinkageError e) {
                for (Map.Entry<String, Object> entry : screen.entrySet()) set(a, entry.getKey(), entry.getValue());
                for (Map.Entry<String, Object> entry : container.entrySet()) set(menu, entry.getKey(), entry.getValue());
                Set<String> active = (Set<String>) get(a, "unsupportedSet"); active.clear(); active.addAll(failed);
                a.setIntent(previous);
                // Restores with the old selection's "index" into the old "channels"; a failure here
                // is only logged so the original exception still reaches accept.
                int oldIndex = (Integer) get(screen.get("selection"), "index");
                try { start(oldIndex, (List<Object>) screen.get("catalog"), ((List<String>) screen.get("channels")).get(oldIndex)); refresh.invoke(a); }
                catch (Exception | LinkageError restore) { Log.e(TAG, "Previous queue playback needs retry: " + restore.getClass().getSimpleName()); }
                throw e;
            }
        }

        /**
         * Clears handoff markers: the favorites dirty flag for "__fav" and the three pending
         * static fields. Failure is logged and does not undo the applied queue.
         */
        private void completeCollectionHandoff(String category) {
            try {
                Class<?> owner = type(a, "unnamed.EvoLiveCollections");
                java.lang.reflect.Method sessionOf = Reflect.declaredMethod(owner, "session", new Class<?>[] {menu.getClass()});
                sessionOf.setAccessible(true);
                Object session = sessionOf.invoke(null, menu);
                if (session != null && "__fav".equals(category)) {
                    java.lang.reflect.Field queue = Reflect.declaredField(session.getClass(), "favoriteQueueDirty");
                    queue.setAccessible(true);
                    queue.setBoolean(session, false);
                }
                for (String name : new String[] {"pendingScope", "pendingSection", "pendingKey"}) {
                    java.lang.reflect.Field field = Reflect.declaredField(owner, name);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (Exception | LinkageError e) {
                Log.w(TAG, "Collection transfer marker retained: " + e.getClass().getSimpleName());
            }
        }

        /**
         * Clears earlier messages under the activity's token, sets extractor flags for the index,
         * hands the url to the controller, loads the list at index, prepares and plays, then posts
         * a watchdog 12 seconds later under the same token.
         */
        private void start(int index, List<Object> links, String url) throws Exception {
            Handler handler = (Handler) get(a, "mainHandler");
            Object token = get(a, "handlerToken");
            // Removing by token cancels a watchdog from an earlier start so it cannot fire against
            // the new item.
            handler.removeCallbacksAndMessages(token);
            Object flags = Reflect.method(a.getClass(), "computeTsFlags", new Class<?>[] {int.class}).invoke(a, index);
            extractorFlags.invoke(get(a, "extractors"), flags);
            Object controller = Reflect.method(a.getClass(), "getZapController", (Class<?>[]) null).invoke(a);
            Reflect.method(controller.getClass(), "select", new Class<?>[] {String.class}).invoke(controller, url);
            // Unset start position (Long.MIN_VALUE + 1).
            setItems.invoke(null, engine, links, index, -9223372036854775807L);
            prepare.invoke(engine);
            play.invoke(engine);
            long watchdogAt = SystemClock.uptimeMillis() + 12000;
            handler.postAtTime((Runnable) watchdog.newInstance(index, 2, a), token, watchdogAt);
        }
    }
}
