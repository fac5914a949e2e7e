/*
 * Finds Live TV channel cards on the app's viewing-history screen in the accessibility tree of the
 * current semantics provider, and starts the matching channel from stored watch history when one
 * is tapped or confirmed with a remote. updated() receives each new provider: it stores it weakly
 * in bridge, drops the card cache, and sets heading when the tree looks like the history screen.
 * cards() builds and caches the card list only while heading is set. touchEvent and key arm a card
 * at gesture start and compare it with the card found at the end. select resolves the card's title
 * against history items on the single io thread and starts playback via the main handler, while
 * busy blocks overlapping selections.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Toast;

import com.raldetor.fix.Reflect;
import com.raldetor.refresh.ContentRefreshGate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens Live TV channel cards shown on the viewing-history screen,
 * resolving them against the stored history before starting them.
 */
public final class OriginalHistoryChannel {
    /**
     * One clickable Live TV card: its virtual node id, the history scope and epoch read when it
     * was scanned, and its text and description lines. bounds is already clipped to the root's
     * visible screen area.
     */
    static final class Card {
        int node;
        String scope;
        long epoch;
        String[] labels;
        Rect bounds;
        boolean focused;
    }

    /**
     * bridge is weak so the provider is not kept alive by this class. last caches cards() until a
     * rescan is forced, and heading gates card scanning. touch and armed hold the card a touch or
     * key press started on; startX, startY and dragged track the touch; busy is true while a
     * select is in flight.
     */
    static WeakReference<Object> bridge = new WeakReference<>(null);
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    static boolean heading = false;
    static List<Card> last = null;
    static Card touch;
    static Card armed;
    static float startX, startY;
    static boolean dragged, busy;
    static int generation;
    /**
     * Strips characters matching the Unicode format-category pattern and trims, so a label
     * carrying direction marks or padding compares equal to its plain text.
     */
    static String clean(String value) {
        return Reflect.replaceAll(value, "[\\p{Cf}]", "").trim();
    }

    /**
     * Matches case-insensitively after cleaning each value; the wanted strings are compared as
     * given. An empty values array never matches.
     */
    static boolean has(String[] values, String... wanted) {
        for (String value : values)
            for (String expected : wanted)
                if (clean(value).equalsIgnoreCase(expected)) return true;
        return false;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is reached and returns null if the chain
     * ends without one.
     */
    static Activity owner(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    public static void updated(Object provider) {
        // The new provider replaces the old one and the card cache is dropped before any checks,
        // so a failure below leaves heading false and cards() empty.
        ContentRefreshGate.semanticsUpdated(provider);
        bridge = new WeakReference<>(provider);
        last = null;
        heading = false;
        try {
            Class<?> type = provider.getClass();
            @SuppressWarnings("unchecked")
            Map<Integer, Object> nodes =
                    (Map<Integer, Object>) Reflect.field(type, "g").get(provider);
            // Trees over 400 nodes are skipped, leaving heading false.
            if (nodes == null || nodes.size() > 400) return;
            View root = (View) Reflect.field(type, "a").get(provider);
            boolean mostWatched = false, watchNow = false;
            for (Object node : nodes.values()) {
                // Each node's "p" field, when it is a String, is split into lines and treated as
                // its labels.
                Object value = Reflect.field(node.getClass(), "p").get(node);
                if (!(value instanceof String)) continue;
                String[] labels = ((String) value).split("\n");
                mostWatched |= OriginalHistoryChannel.has(labels,
                        "Most watched", "الأكثر مشاهدة", "Viewing history",
                        "سجلّك", "سجل المشاهدة");
                watchNow |= OriginalHistoryChannel.has(labels,
                        "Watch now", "شاهد الآن", "أعلى الأفلام تقييماً",
                        "Top movies");
            }
            // For example, a tree showing both "Viewing history" and "Top movies" leaves heading
            // false, as does one whose root has been detached.
            heading = mostWatched && !watchNow && root != null
                    && root.isAttachedToWindow();
        } catch (Exception ignored) {}
    }

    static List<Card> cards() {
        if (last != null) return last;
        List<Card> result = new ArrayList<>();
        // Off the history screen, a fresh empty list is returned and nothing is cached.
        if (!heading) return result;
        try {
            Object provider = bridge.get();
            if (!(provider instanceof AccessibilityNodeProvider)) return result;
            Class<?> type = provider.getClass();
            View root = (View) Reflect.field(type, "a").get(provider);
            Activity activity = owner(root);
            if (activity == null || activity.isFinishing()
                    || !"com.syrotec.app.MainActivity".equals(activity.getClass().getName())) return result;
            @SuppressWarnings("unchecked")
            Map<Integer, Object> nodes =
                    (Map<Integer, Object>) Reflect.field(type, "g").get(provider);
            Object accessibilityFocus = Reflect.field(type, "n").get(provider);
            // Scope and epoch are captured once and stamped on every card, so select can later
            // check that the stored history has not changed.
            String scope = WatchShelfData.scope(activity);
            long epoch = WatchShelfData.epoch(activity, scope);
            if (!WatchShelfData.valid(activity, scope, epoch)) return result;
            boolean mostWatched = false, watchNow = false;
            for (Object key : new ArrayList<>(nodes.keySet())) {
                if (!(key instanceof Integer)) continue;
                AccessibilityNodeInfo info =
                        ((AccessibilityNodeProvider) provider).createAccessibilityNodeInfo((Integer) key);
                if (info == null) continue;
                try {
                    CharSequence rawText = info.getText();
                    CharSequence rawDescription = info.getContentDescription();
                    // Null text or description becomes empty, so labels always has at least one
                    // element.
                    String text = rawText == null ? "" : info.getText().toString();
                    String description = rawDescription == null
                            ? "" : info.getContentDescription().toString();
                    String[] labels = (text + "\n" + description).split("\n");
                    Rect bounds = new Rect();
                    info.getBoundsInScreen(bounds);
                    if (bounds.isEmpty()) continue;
                    // Heading labels count only on non-clickable nodes, while "Watch now" and
                    // top-movie labels count only on clickable ones.
                    if (!info.isClickable()) mostWatched |= has(labels,
                            "Most watched", "الأكثر مشاهدة", "Viewing history",
                            "سجلّك", "سجل المشاهدة");
                    if (!info.isClickable()) continue;
                    watchNow |= has(labels, "Watch now", "شاهد الآن", "Top movies");
                    Rect visible = new Rect();
                    int[] place = new int[2];
                    root.getLocationOnScreen(place);
                    // The root's local visible rectangle is shifted by its screen position. For
                    // example, a root at (0,100) with local visible area (0,0,1920,980) gives
                    // (0,100,1920,1080). intersect then trims the card bounds to that area, and
                    // cards outside it are skipped.
                    if (!root.getLocalVisibleRect(visible)) continue;
                    visible.offset(place[0], place[1]);
                    if (!bounds.intersect(visible) || !has(labels, "Live TV",
                            "البث المباشر", "بث مباشر", "Live", "مباشر",
                            "Live channels")) continue;
                    Card card = new Card();
                    card.node = (Integer) key;
                    card.scope = scope;
                    card.epoch = epoch;
                    card.labels = labels;
                    card.focused = info.isFocused()
                            || (accessibilityFocus != null && accessibilityFocus == nodes.get(key));
                    card.bounds = bounds;
                    result.add(card);
                } finally {
                    info.recycle();
                }
            }
            // Without a non-clickable history heading, or with a clickable watch-now label, the
            // list is emptied, and that empty list is cached too.
            if (!mostWatched || watchNow) result.clear();
            last = result;
            return result;
        } catch (Exception ignored) {}
        result.clear();
        return result;
    }

    static Card at(float x, float y) {
        // Returns the first card whose bounds contain the raw screen point.
        for (Card card : cards()) if (card.bounds.contains((int) x, (int) y)) return card;
        return null;
    }

    static Card focused() {
        // The cache is dropped first so focus reflects the current tree rather than the last scan.
        last = null;
        for (Card card : cards()) if (card.focused) return card;
        return null;
    }

    /**
     * Returns 2 when a tap is accepted and consumed, and 0 otherwise.
     */
    public static int touchEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getRawX(), y = event.getRawY();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            // Every down forces a fresh scan so the hit test uses the current tree.
            last = null; touch = at(x, y); startX = x; startY = y; dragged = false;
        } else if (action == android.view.MotionEvent.ACTION_MOVE && touch != null) {
            Activity activity = activity();
            // Falls back to an 8 px slop when no activity can be found.
            int slop = activity == null ? 8 : android.view.ViewConfiguration.get(activity).getScaledTouchSlop();
            if (Math.hypot(x - startX, y - startY) > slop) dragged = true;
        } else if (action == android.view.MotionEvent.ACTION_POINTER_DOWN
                || action == android.view.MotionEvent.ACTION_CANCEL) {
            touch = null;
        } else if (action == android.view.MotionEvent.ACTION_UP && touch != null) {
            // The up rescans and accepts the tap only if the card under the finger has the same
            // scope, epoch and labels (node ids are not compared), the finger stayed within slop,
            // and the press was shorter than the long-press timeout. For example, a 600 ms press
            // with a 500 ms timeout returns 0.
            Card expected = touch; touch = null; last = null;
            Card now = at(x, y); Activity activity = activity();
            if (dragged || activity == null || now == null || !expected.scope.equals(now.scope)
                    || expected.epoch != now.epoch || !Arrays.equals(expected.labels, now.labels)
                    || Math.hypot(x - startX, y - startY)
                            > android.view.ViewConfiguration.get(activity).getScaledTouchSlop()
                    || event.getEventTime() - event.getDownTime()
                            >= android.view.ViewConfiguration.getLongPressTimeout()) return 0;
            Log.i("KaserHistory", "History tap accepted");
            // Playback is deferred to the main handler so the touch dispatch returns before select
            // runs.
            main.post(() -> select(now));
            return 2;
        }
        return 0;
    }

    public static boolean key(android.view.KeyEvent event) {
        int code = event.getKeyCode();
        if (code != android.view.KeyEvent.KEYCODE_DPAD_CENTER
                && code != android.view.KeyEvent.KEYCODE_ENTER
                && code != android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
                && code != android.view.KeyEvent.KEYCODE_BUTTON_A) return false;
        // The first down of a press arms the focused card. Every down, repeats included, is
        // consumed while a card stays armed.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) armed = focused();
            return armed != null;
        }
        if (event.getAction() == android.view.KeyEvent.ACTION_UP && armed != null) {
            Card expected = armed; armed = null; Card now = focused();
            // The card is selected only if the focused card still has the armed node id. The armed
            // snapshot is passed on, and the up is consumed even when nothing is selected.
            if (!event.isCanceled() && now != null && now.node == expected.node) select(expected);
            return true;
        }
        return false;
    }

    /**
     * Resolves the activity from the current provider's root view and yields null if the provider
     * is gone or reflection fails.
     */
    static Activity activity() {
        try {
            Object provider = bridge.get();
            return provider == null ? null
                    : owner((View) Reflect.field(provider.getClass(), "a").get(provider));
        } catch (Exception ignored) { return null; }
    }

    static void fail(Activity activity) {
        Toast.makeText(activity, KaserLoginLocale.arabic(activity)
                ? "تعذّر فتح هذه القناة من السجل." : "This channel could not be opened from history.",
                Toast.LENGTH_SHORT).show();
    }

    static void select(Card expected) {
        Activity activity = activity();
        // busy is set on the main thread before the background work starts, and both outcomes post
        // its reset, so a second tap during resolution is ignored.
        if (busy || activity == null || activity.isDestroyed() || !activity.hasWindowFocus()) return;
        busy = true;
        io.execute(() -> {
            String media;
            WatchShelfData.Item resolved;
            try {
                // Parses the "flutter.<scope>_history" preference string into items. It keeps
                // items of kind 0 whose cleaned title equals any cleaned card label, and fails if
                // two different ids match or none does; the same id matching twice is accepted.
                if (!WatchShelfData.valid(activity, expected.scope, expected.epoch)) throw new IllegalStateException();
                Map<String, WatchShelfData.Item> items = new LinkedHashMap<>();
                WatchShelfData.collect(activity.getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .getString("flutter." + expected.scope + "_history", null), items);
                Set<String> labels = new HashSet<>();
                for (String label : expected.labels) labels.add(clean(label));
                resolved = null;
                for (WatchShelfData.Item item : items.values()) {
                    if (item.kind != 0 || !labels.contains(clean(item.title))) continue;
                    if (resolved != null && !resolved.id.equals(item.id)) throw new IllegalStateException();
                    resolved = item;
                }
                if (resolved == null) throw new IllegalStateException();
                // The media value is computed on the io thread, together with the item lookup.
                media = WatchShelfData.media(activity, expected.scope, expected.epoch, resolved);
            } catch (Exception ignored) {
                main.post(() -> { busy = false;
                    if (!activity.isDestroyed() && activity.hasWindowFocus()) fail(activity); });
                return;
            }
            final WatchShelfData.Item selected = resolved;
            main.post(() -> {
                busy = false;
                // The result is dropped silently if the activity is gone or unfocused, or the
                // screen is no longer the history screen. Validity is checked again, since history
                // may have changed while the lookup ran, and any failure shows the toast.
                if (activity.isDestroyed() || !activity.hasWindowFocus() || !heading) return;
                try {
                    if (!WatchShelfData.valid(activity, expected.scope, expected.epoch))
                        throw new IllegalStateException();
                    OriginalHistoryRoute.start(activity, selected, media);
                } catch (Exception ignored) { fail(activity); }
            });
        });
    }
}
