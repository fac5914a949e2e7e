/*
 * Watches semantics updates for the browse screen. When it finds one, it sets suppressed and calls
 * the bridge's setSemanticsEnabledInNative through reflection. It then posts RECHECK on the main
 * handler, which ends in release. filter records the bridge weakly and masks the caller's disabled
 * flag while suppressed. inspect is fed by the hub on each dispatch, and key pushes the pending
 * recheck back. The reflective field and method handles are resolved once, from the first objects
 * seen, and reused afterwards.
 */
package com.raldetor.fix;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Suppresses semantics while the app shows its category browse screen and
 * releases it again on a recheck scheduled after key input or idle time.
 *
 * Tuning: semgate=0 disables the whole gate.
 */
public final class SemanticsGate {
    private static final String TAG = "KaserSemanticsGate";

    private SemanticsGate() {
    }

    static final long IDLE_RECHECK_MS = 4000;
    static final long BACK_RECHECK_MS = 450;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean suppressed;
    private static long suppressedAt;
    /**
     * Held weakly so the gate never keeps the bridge alive; apply fails once it is collected.
     */
    private static WeakReference<Object> jni = new WeakReference<Object>(null);
    /**
     * Tri-state: -1 not yet read, 1 on, 0 off; the property is read and logged once per process.
     */
    private static int enabled = -1;

    private static final Runnable RECHECK = new Runnable() {
        @Override public void run() { release("recheck"); }
    };

    private static boolean enabled() {
        if (enabled < 0) {
            enabled = !"0".equals(Tuning.prop("semgate")) ? 1 : 0;
            Log.i(TAG, "gate " + (enabled == 1 ? "on" : "off"));
        }
        return enabled == 1;
    }

    /** Remembers the bridge; the flag is masked while suppressed. */
    static boolean filter(Object bridge, boolean disabled) {
        if (bridge != null) jni = new WeakReference<Object>(bridge);
        // While suppressed this always returns false; otherwise it passes disabled through
        // unchanged.
        return disabled && !suppressed;
    }

    /** Called per semantics update. */
    static void inspect(Object target) {
        // Once suppressed, no label scan happens again until release clears the flag.
        if (suppressed || !enabled() || !isBrowseScreen(target)) return;
        suppress();
    }

    /**
     * The browse screen is recognised by a categories label together with a
     * short search label among the node labels.
     */
    static boolean isBrowseScreen(Object target) {
        try {
            // Resolved from the first target's class and reused. If a later target's class lacks
            // it, get throws and the catch yields false.
            if (nodesField == null) nodesField = Reflect.field(target.getClass(), "g");
            Object g = nodesField.get(target);
            if (!(g instanceof Map)) return false;
            boolean header = false, tiles = false;
            for (Object node : ((Map<?, ?>) g).values()) {
                if (node == null) continue;
                // Likewise taken from the first non-null node's class.
                if (labelField == null) labelField = Reflect.field(node.getClass(), "p");
                Object label = labelField.get(node);
                if (!(label instanceof String)) continue;
                String s = ((String) label).trim();
                if (s.isEmpty()) continue;
                if (s.equals("الفئات") || s.equalsIgnoreCase("Categories")) header = true;
                else if ((s.startsWith("ابحث في") || s.startsWith("Search")) && s.length() < 40) tiles = true;
                // Returns as soon as both labels are seen, in either order.
                if (header && tiles) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static Field nodesField;
    private static Field labelField;
    private static Method setEnabled;

    private static void suppress() {
        suppressed = true;
        suppressedAt = SystemClock.uptimeMillis();
        // The flag is set before apply; if there is no bridge or the call fails, it is cleared so
        // the next inspect can try again.
        if (!apply()) {
            suppressed = false;
            return;
        }
        Log.i(TAG, "semantics off: browse screen");
        // Removing first keeps at most one recheck pending.
        MAIN.removeCallbacks(RECHECK);
        MAIN.postDelayed(RECHECK, IDLE_RECHECK_MS);
    }

    static void release(String reason) {
        // Removes any pending recheck even when nothing is suppressed.
        MAIN.removeCallbacks(RECHECK);
        if (!suppressed) return;
        suppressed = false;
        // The result is ignored; the flag is cleared whether or not the call succeeded.
        apply();
        Log.i(TAG, "semantics on: " + reason + " after " + (SystemClock.uptimeMillis() - suppressedAt) + "ms");
    }

    private static boolean apply() {
        Object bridge = jni.get();
        if (bridge == null) return false;
        try {
            if (setEnabled == null) {
                // Resolved from the first bridge class seen and reused for later bridges.
                setEnabled = Reflect.method(bridge.getClass(), "setSemanticsEnabledInNative", new Class[]{boolean.class});
            }
            setEnabled.invoke(bridge, !suppressed);
        } catch (Throwable t) {
            Log.w(TAG, "toggle failed " + t.getClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * Releasing a back, escape or confirm key rechecks after 450ms; any other
     * key event waits the full idle window.
     */
    static void key(KeyEvent e) {
        if (!suppressed || e == null) return;
        int code = e.getKeyCode();
        boolean quick = e.getAction() == KeyEvent.ACTION_UP
                && (code == 4 || code == 111 || code == 23 || code == 66 || code == 160);
        // Every key event replaces the pending recheck, so continuous input keeps pushing it out
        // by 4s; a qualifying key release shortens it to 450ms.
        MAIN.removeCallbacks(RECHECK);
        MAIN.postDelayed(RECHECK, quick ? BACK_RECHECK_MS : IDLE_RECHECK_MS);
    }
}
