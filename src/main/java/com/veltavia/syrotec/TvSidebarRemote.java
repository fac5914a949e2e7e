/*
 * Gives a TV remote predictable navigation over a nine-row LinearLayout inside a ScrollView under
 * the activity's content view. updated must run first: it takes an owner object, reads its fields
 * by reflection, finds the rail and wires Up/Down focus links once per rail. On each pass it also
 * records as projected the row that the source view's accessibility provider reports as focused.
 * key reads this shared static state for every KeyEvent: it moves native focus, arms a click on
 * press and fires it on release, and passes anything it does not consume to
 * SettingsLanguageAction.key.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.raldetor.fix.Reflect;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Makes the rendered Flutter settings rail behave like a TV navigation menu.
 *
 * Up/Down move between the nine rows of the rail, and the chosen row is
 * activated through a real click on key release.
 */
public final class TvSidebarRemote {
    /**
     * AR and EN are parallel tables, so the same position names the same row in either language
     * and index returns a row number for either. The rail's child count must equal their length.
     */
    private static final String[] AR = new String[] {
        "الحساب", "لغة التطبيق", "الإعدادات", "المشغّل", "الصوتيات", "الإشعارات",
        "الاشتراك والدعم", "المفضلة", "التنزيلات"
    };
    private static final String[] EN = new String[] {
        "Account", "App language", "General", "Player", "Audio",
        "Notifications", "Subscription and support", "Favorites", "Downloads"
    };

    /**
     * Returns -1 for null or for any text found in neither table. equals is called on the
     * constant, so a null value cannot throw.
     */
    private static int index(Object value) {
        for (int item = 0; item < AR.length; item++) {
            if (AR[item].equals(value) || EN[item].equals(value)) return item;
        }
        return -1;
    }

    /**
     * Bound once from the first owner and node classes seen and then reused. reset leaves them in
     * place because they depend only on classes.
     */
    private static Field host;
    private static Field nodes;
    private static Field label;
    private static Field bounds;
    /**
     * Held weakly so a finished screen's views are not kept alive. key treats a cleared reference
     * as having no rail.
     */
    private static WeakReference<LinearLayout> last = new WeakReference<>(null);
    private static WeakReference<View> flutter = new WeakReference<>(null);
    /**
     * Rail row taken from the semantics tree, or -1. It is recomputed on every updated pass and
     * stays -1 while the native rail itself has focus.
     */
    private static int projected = -1;
    // The row armed by a consumed KEYDOWN and the key that armed it; the
    // matching KEYUP is consumed as well.
    private static int armed = -1;
    private static int consumed = -1;
    // entry: the rail was just found; inContent: focus has moved from the rail
    // into the content column.
    private static boolean entry;
    private static boolean inContent;

    /**
     * Returns false for an out-of-range row or a refused focus request, so callers change state
     * only when focus really moved.
     */
    private static boolean focus(LinearLayout rail, int row) {
        if (row < 0 || row >= rail.getChildCount()) return false;
        return rail.getChildAt(row).requestFocus();
    }

    private static void reset() {
        last.clear();
        flutter.clear();
        consumed = -1;
        armed = -1;
        projected = -1;
        entry = false;
        inContent = false;
    }

    public static void updated(Object owner) {
        // Runs before, and independently of, the rail discovery below.
        SettingsLanguageAction.updated(owner);
        try {
            if (host == null) {
                host = Reflect.field(owner.getClass(), "a");
                nodes = Reflect.field(owner.getClass(), "g");
            }
            View source = (View) host.get(owner);
            // A missing or detached host means the screen is gone. After reset, key sends every
            // event to SettingsLanguageAction.
            if (source == null || !source.isAttachedToWindow()) { reset(); return; }
            Context context = source.getContext();
            // Unwraps ContextWrapper layers until an Activity is reached, because findViewById is
            // called on the Activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (!(context instanceof Activity)) { reset(); return; }
            FrameLayout root = ((Activity) context).findViewById(android.R.id.content);
            LinearLayout rail = null;
            // Scans from the top-most child, the highest index, and accepts the first ScrollView
            // whose LinearLayout has exactly nine children whose first two are labelled as rows 0
            // and 1 in either language.
            if (root != null) for (int depth = root.getChildCount() - 1; depth >= 0; depth--) {
                if (!(root.getChildAt(depth) instanceof ScrollView)) continue;
                View inner = ((ScrollView) root.getChildAt(depth)).getChildAt(0);
                if (!(inner instanceof LinearLayout)) continue;
                LinearLayout candidate = (LinearLayout) inner;
                if (candidate.getChildCount() == AR.length &&
                    index(candidate.getChildAt(0).getContentDescription()) == 0 &&
                    index(candidate.getChildAt(1).getContentDescription()) == 1) {
                    rail = candidate;
                    break;
                }
            }
            if (rail == null) { reset(); return; }
            // Only a newly found rail is re-initialised. Repeated passes over the same rail leave
            // focus and key state alone.
            if (last.get() != rail) {
                last = new WeakReference<>(rail);
                flutter = new WeakReference<>(source);
                consumed = -1;
                armed = -1;
                projected = -1;
                inContent = false;
                entry = true;
                // Non-wrapping one-step Up/Down links between the rows.
                for (int row = 0; row < AR.length; row++) {
                    View child = rail.getChildAt(row);
                    // The links are clamped, so row 3 gets Up row 2 and Down row 4, while row 0
                    // points Up to itself and row 8 points Down to itself.
                    child.setNextFocusUpId(rail.getChildAt(Math.max(0, row - 1)).getId());
                    child.setNextFocusDownId(
                        rail.getChildAt(Math.min(AR.length - 1, row + 1)).getId());
                }
                focus(rail, 0);
            }
            projected = -1;
            // With native focus on the rail, key reads the row directly, so the semantics tree is
            // not searched.
            if (rail.hasFocus()) return;
            Map<Integer, Object> tree = (Map<Integer, Object>) nodes.get(owner);
            if (tree == null) return;
            // Find the rail row that has input focus in Flutter's semantics tree.
            AccessibilityNodeProvider provider = source.getAccessibilityNodeProvider();
            if (provider == null) return;
            for (Map.Entry<Integer,Object> item : tree.entrySet()) {
                Object node = item.getValue();
                // Bind the node's label and rectangle fields once.
                if (label == null) {
                    label = Reflect.field(node.getClass(), "p");
                    bounds = Reflect.field(node.getClass(), "f0");
                }
                int canonical = index(label.get(node));
                // Row 1 is never projected, and unknown labels or non-Integer keys are skipped.
                if (canonical < 0 || canonical == 1 || !(item.getKey() instanceof Integer)) continue;
                Rect rectangle = (Rect) bounds.get(node);
                // Keeps nodes whose centre lies below the top 12% of the host and whose width is
                // 12% to 44% of the host's. On a 1920x1080 host, centerY must be at least 129.6
                // and the width between 230.4 and 844.8.
                if (rectangle == null || rectangle.isEmpty() ||
                    rectangle.centerY() < source.getHeight() * 0.12f ||
                    rectangle.width() > source.getWidth() * 0.44f ||
                    rectangle.width() < source.getWidth() * 0.12f) continue;
                AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo(item.getKey());
                if (info == null) continue;
                try {
                    // The continue still runs the finally, so every obtained info is recycled. The
                    // break stops at the first focused match.
                    if (!info.isFocused()) continue;
                    projected = canonical;
                } finally { info.recycle(); }
                break;
            }
        } catch (RuntimeException | ReflectiveOperationException failure) {
            // A reflection, cast or lookup failure clears all state instead of throwing into the
            // caller. The next successful pass starts afresh.
            reset();
        }
    }

    public static boolean key(KeyEvent event) {
        LinearLayout rail = last.get();
        View provider = flutter.get();
        if (rail == null || provider == null || event == null ||
            !rail.isAttachedToWindow() || !rail.hasWindowFocus()) {
            return SettingsLanguageAction.key(event);
        }
        int code = event.getKeyCode();
        int row = -1;
        for (int candidate = 0; candidate < AR.length; candidate++) {
            if (rail.getChildAt(candidate).hasFocus()) { row = candidate; break; }
        }
        // Checked before the action filter, so the release of a consumed press is always consumed
        // too, even when nothing was armed, as after an Up/Down move.
        if (event.getAction() == KeyEvent.ACTION_UP && consumed == code) {
            int promised = armed;
            consumed = -1;
            armed = -1;
            // A canceled key is only consumed; otherwise the armed row is
            // clicked if it still has focus.
            if (!event.isCanceled() && promised >= 0 && row == promised) {
                rail.getChildAt(promised).performClick();
            }
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return SettingsLanguageAction.key(event);
        if ((code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP)) {
            // Start from the focused rail row, else from the projected row.
            int fromRow = row >= 0 ? row : projected;
            // Right after the rail was found, start from the first row.
            if (fromRow < 0 && entry && !inContent) fromRow = 0;
            if (fromRow >= 0) {
                // Clamped, non-wrapping move.
                int next = Math.max(0, Math.min(AR.length - 1,
                    fromRow + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
                // If focus is refused, no state changes and the press falls through to the later
                // checks.
                if (focus(rail, next)) {
                    inContent = false; entry = false; consumed = code; armed = -1;
                    return true;
                }
            }
        }
        if (row >= 0 && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A)) {
            // Only the first press arms the row; repeats of a held key are consumed without
            // re-arming, so exactly one click fires on release.
            if (event.getRepeatCount() == 0) { armed = row; consumed = code; }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // A horizontal move from a rail row goes into the content column.
            if (row >= 0) { entry = false; inContent = true; }
            // From outside the rail, Right returns to the projected row, or to row 0 if none is
            // known, but only while in content or just after discovery.
            if (row < 0 && code == KeyEvent.KEYCODE_DPAD_RIGHT && (inContent || entry)) {
                int entering = projected < 0 ? 0 : projected;
                if (focus(rail, entering)) {
                    inContent = false; entry = false; consumed = code; armed = -1;
                    return true;
                }
            }
        }
        return SettingsLanguageAction.key(event);
    }
}
