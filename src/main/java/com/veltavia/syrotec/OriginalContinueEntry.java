/*
 * Intercepts taps and remote confirm presses on the single "Continue" tile of the app's main
 * screen and turns them into a request to open the viewing-history archive; every other event is
 * passed on to OriginalHistoryChannel. tileScan reads the semantics provider last published in
 * OriginalHistoryChannel.bridge, and tile() caches its answer through SemanticsHub. touchEvent and
 * key record the tile at the start of a gesture in static fields (finger, remote) and act at its
 * end only if the same tile is still found. Only then does open post the work to the shared main
 * handler.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Toast;

import com.raldetor.fix.SemanticsHub;

import java.util.ArrayList;
import java.util.Map;

public final class OriginalContinueEntry {
    /**
     * Snapshot of one tile found by tileScan: the activity and provider it came from, its virtual
     * node id, its screen bounds, and whether it had input or accessibility focus.
     */
    private static final class Tile {
        Activity owner;
        AccessibilityNodeProvider provider;
        int id;
        Rect bounds;
        boolean focused;

        /**
         * Identity ignores bounds and focus, so a tile that moved or lost focus between down and
         * up still matches. A tile from a different provider instance, such as one published after
         * a semantics update, never matches.
         */
        boolean same(Tile other) {
            return other != null
                    && owner == other.owner
                    && provider == other.provider
                    && id == other.id;
        }
    }

    /**
     * Gesture state shared by touchEvent and key: finger is the tile a touch started on, and
     * remote is the tile a confirm key went down on. remoteDown ties the key up to that same press
     * by its down time. moved records whether the pointer ever left the slop circle.
     */
    private static Tile finger;
    private static Tile remote;
    private static float downX;
    private static float downY;
    private static long remoteDown;
    private static boolean moved;

    public static int touchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getRawX();
        float y = event.getRawY();
        // A down is claimed only if the raw point lies inside the tile's screen bounds; otherwise
        // finger stays null and the rest of the gesture falls through.
        if (action == MotionEvent.ACTION_DOWN) {
            Tile hit = tile();
            finger = hit != null && hit.bounds.contains((int) x, (int) y) ? hit : null;
            downX = x;
            downY = y;
            moved = false;
        } else if (finger != null
                && action != MotionEvent.ACTION_CANCEL
                && action != MotionEvent.ACTION_POINTER_DOWN) {
            // Movement is OR-ed in, so leaving the slop circle once marks the gesture as a drag
            // even if the finger comes back. For example, with a slop of 16 px, a move of 10 px
            // right and 13 px down gives about 16.4 and sets moved.
            int slop = ViewConfiguration.get(finger.owner).getScaledTouchSlop();
            moved |= Math.hypot(x - downX, y - downY) > slop;
            if (action == MotionEvent.ACTION_UP) {
                Tile expected = finger;
                finger = null;
                // Any up without movement returns 2 and is consumed, even when the tile has since
                // changed or the point is outside it and open is not called.
                if (!moved) {
                    Tile now = tile();
                    if (expected.same(now) && now.bounds.contains((int) x, (int) y)) {
                        open(now, "touch");
                    }
                    return 2;
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            finger = null;
        }
        // Downs on the tile and moves are still forwarded, so the history channel sees the full
        // gesture stream it needs for its own tap tracking.
        return OriginalHistoryChannel.touchEvent(event);
    }

    public static boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER
                && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER
                && code != KeyEvent.KEYCODE_BUTTON_A) {
            return OriginalHistoryChannel.key(event);
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the first down of a press chooses the tile, and only if it is focused.
            // remoteDown is recorded even when no tile was found, which keeps stale repeats from
            // matching a later press.
            if (event.getRepeatCount() == 0) {
                remote = tile();
                if (remote != null && !remote.focused) {
                    remote = null;
                }
                remoteDown = event.getDownTime();
            }
            // Auto-repeated downs of the armed press are swallowed, so holding the key never
            // reaches the app while the tile is armed.
            if (remote != null && event.getDownTime() == remoteDown) {
                return true;
            }
            return OriginalHistoryChannel.key(event);
        }
        // Once a tile was armed, the up is always consumed, even when canceled or when the tile
        // changed and open is skipped.
        if (event.getAction() == KeyEvent.ACTION_UP && remote != null) {
            Tile expected = remote;
            remote = null;
            if (!event.isCanceled() && event.getDownTime() == remoteDown) {
                Tile now = tile();
                if (expected.same(now) && now.focused) open(now, "remote");
            }
            return true;
        }
        return OriginalHistoryChannel.key(event);
    }

    /**
     * While SemanticsHub reports a cached value, that value is returned without scanning.
     * Otherwise the scan result, null included, is stored there before being returned.
     */
    private static Tile tile() {
        if (SemanticsHub.tileCached()) return (Tile) SemanticsHub.tileValue();
        Tile scanned = tileScan();
        SemanticsHub.storeTile(scanned);
        return scanned;
    }

    // Finds the single "Continue" tile on a screen that also shows Movies, Series and Viewing history.
    private static Tile tileScan() {
        try {
            Object provider = OriginalHistoryChannel.bridge.get();
            if (!(provider instanceof AccessibilityNodeProvider)) return null;
            // Provider fields are read by name: "a" is used as the root view, "g" as the node map
            // keyed by virtual id, and "n" as the accessibility-focused node. Any reflection or
            // cast failure lands in the catch and yields null.
            View root = (View) OriginalHistoryRoute.get(provider, "a");
            Activity activity = OriginalHistoryChannel.owner(root);
            if (activity == null || !root.isShown() || !root.hasWindowFocus()
                    || activity.isDestroyed() || activity.isFinishing()
                    || !"com.syrotec.app.MainActivity".equals(activity.getClass().getName())) return null;
            Map<Integer, Object> nodes =
                    (Map<Integer, Object>) OriginalHistoryRoute.get(provider, "g");
            // Trees with more than 400 nodes are not scanned at all.
            if (nodes == null || nodes.size() > 400) return null;
            Object accessibilityFocus = OriginalHistoryRoute.get(provider, "n");
            Tile result = null;
            boolean movies = false;
            boolean series = false;
            boolean history = false;
            // Iterates over a copy of the keys so that creating node infos cannot disturb the
            // iteration of the live map.
            for (Object key : new ArrayList<>(nodes.keySet())) {
                if (!(key instanceof Integer)) continue;
                AccessibilityNodeInfo node =
                        ((AccessibilityNodeProvider) provider).createAccessibilityNodeInfo((Integer) key);
                if (node == null) continue;
                try {
                    if (!node.isClickable() || !node.isVisibleToUser()) continue;
                    String[] labels = OriginalHistoryRoute.labels(node);
                    // Heading labels are gathered from every clickable, visible node in English or
                    // Arabic, independently of where the Continue tile is.
                    movies |= OriginalHistoryChannel.has(labels, "Movies", "الأفلام", "أفلام");
                    series |= OriginalHistoryChannel.has(labels, "Series", "المسلسلات", "مسلسلات");
                    history |= OriginalHistoryChannel.has(labels, "Viewing history", "سجلّك",
                            "سجل المشاهدة");
                    if (!OriginalHistoryChannel.has(labels, "Continue", "متابعة",
                            "Continue watching", "متابعة المشاهدة", "تابع المشاهدة")) continue;
                    // A second matching tile makes the target ambiguous, so the scan gives up with
                    // null rather than picking one.
                    if (result != null) return null;
                    result = new Tile();
                    result.owner = activity;
                    result.provider = (AccessibilityNodeProvider) provider;
                    result.id = (Integer) key;
                    result.bounds = new Rect();
                    node.getBoundsInScreen(result.bounds);
                    // Focus counts if the node has input focus, or if the provider's "n" field
                    // holds the very same node object as the map entry.
                    result.focused = node.isFocused() || (accessibilityFocus != null
                            && accessibilityFocus == nodes.get(key));
                } finally {
                    // The finally also runs for the continue statements above, so every created
                    // node info is recycled.
                    node.recycle();
                }
            }
            // All three headings plus a non-empty tile are required. For example, a screen with
            // Movies, Continue and Viewing history but no Series tile yields null.
            return movies && series && history && result != null && !result.bounds.isEmpty()
                    ? result : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void open(Tile expected, String source) {
        // Runs later on the main thread and first rescans, so a tile that vanished or was replaced
        // in the meantime is silently ignored. homeAction returning true is logged as success;
        // returning false or throwing shows a toast in Arabic or English, chosen by
        // KaserLoginLocale.arabic.
        OriginalHistoryChannel.main.post(() -> {
            if (!expected.same(tile())) return;
            try {
                if (OriginalHistoryRoute.homeAction(expected.owner, true)) {
                    Log.i("KaserContinue", "archive requested: " + source);
                    return;
                }
            } catch (Exception ignored) {}
            Activity activity = expected.owner;
            Toast.makeText(activity, KaserLoginLocale.arabic(activity)
                    ? "تعذّر فتح سجل المشاهدة."
                    : "Could not open viewing history.", Toast.LENGTH_SHORT).show();
        });
    }
}
