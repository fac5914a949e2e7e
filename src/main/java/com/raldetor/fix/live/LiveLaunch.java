/*
 * Intercepts confirm-type key presses on the home screen and, when the focused tile's label
 * matches one of LABELS, opens the live section through LiveSession once the key is released.
 * key() consumes the DOWN only after LiveCatalog reports enabled and ready and liveTileFocused()
 * confirms the tile, recording that in armed. The matching UP clears armed and launches unless it
 * was canceled. liveTileFocused() walks from SemanticsHub's bridge to the tile label and the host
 * view by reflection, caching the Field objects on first use.
 */
package com.raldetor.fix.live;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.raldetor.fix.Reflect;
import com.raldetor.fix.SemanticsHub;

import java.lang.reflect.Field;

/**
 * فتح قسم «البث المباشر» عند الضغط على بطاقته في الشاشة الرئيسية.
 */
public final class LiveLaunch {

    // عناوين بطاقة البث المباشر المقبولة.
    private static final String[] LABELS = {"البث المباشر", "Live TV", "Live channels"};

    /**
     * Set by a consumed DOWN and cleared on every UP, every fresh DOWN and every exception, so
     * only an UP that follows our own DOWN can launch.
     */
    private static boolean armed;
    /**
     * Looked up once and then reused: focusField and viewField are resolved against the first
     * bridge class seen, and labelField against the first tile class seen.
     */
    private static Field focusField, viewField, labelField;

    private LiveLaunch() {}

    /** true ⇒ الحدث مستهلك (مسلّح أو مُطلَق). */
    public static boolean key(KeyEvent ev) {
        // Any key other than center, enter, gamepad A or numpad enter returns false untouched.
        int code = ev.getKeyCode();
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_BUTTON_A
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        try {
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (ev.getRepeatCount() > 0) {
                    // Auto-repeat DOWNs are consumed only while armed, so holding the key on the
                    // tile never leaks repeats to the original handler.
                    return armed; // التكرار يتبع حالة التسليح
                }
                // A new initial DOWN discards any stale armed state before re-checking.
                armed = false;
                // لا إطلاق إلا والكتالوج جاهز؛ دون ذلك يُترك الحدث للأصل.
                if (!LiveCatalog.enabled() || LiveCatalog.ready() == null) {
                    return false;
                }
                // Focus must already be on the live tile at DOWN time; otherwise the event falls
                // through.
                if (liveTileFocused() == null) {
                    return false;
                }
                armed = true;
                return true; // نستهلك DOWN ونُطلق عند UP
            }
            // An UP with no armed DOWN before it is not ours and reaches the final return false.
            if (ev.getAction() == KeyEvent.ACTION_UP && armed) {
                armed = false; // يُلغى التسليح عند كلّ إفلات
                // A canceled UP still returns true because its DOWN was already consumed.
                if (ev.isCanceled()) {
                    return true;
                }
                // Re-checked at UP, so focus that moved or an activity that lost window focus in
                // between stops the launch.
                Activity host = liveTileFocused();
                if (host != null) {
                    LiveSession.launch(host);
                }
                return true;
            }
        } catch (Throwable t) {
            // Any failure disarms and passes the event on, so a reflection error does not keep
            // swallowing keys.
            armed = false;
            Log.w("KaserLive", "home key: " + t.getClass().getSimpleName());
        }
        return false;
    }

    // يعيد النشاط الرئيسي إن كانت البطاقة المركَّز عليها بطاقة البث المباشر، وإلا null.
    private static Activity liveTileFocused() throws Exception {
        Object bridge = SemanticsHub.bridge();
        if (bridge == null) {
            return null;
        }
        if (focusField == null) {
            focusField = Reflect.field(bridge.getClass(), "n");
        }
        if (viewField == null) {
            viewField = Reflect.field(bridge.getClass(), "a");
        }
        Object tile = focusField.get(bridge);
        if (tile == null) {
            return null;
        }
        if (labelField == null) {
            labelField = Reflect.field(tile.getClass(), "p");
        }
        Object label = labelField.get(tile);
        // A null or non-string label, such as a tile without text, is not a match.
        if (!(label instanceof String)) {
            return null;
        }
        String s = (String) label;
        boolean match = false;
        for (String want : LABELS) {
            if (s.contains(want)) {
                match = true;
                break;
            }
        }
        // Matching is by containment, so "Live TV channels" matches "Live TV". Labels longer than
        // 200 characters are rejected even when they match.
        if (!match || s.length() > 200) {
            return null;
        }
        Object vo = viewField.get(bridge);
        Activity host = null;
        if (vo instanceof View) {
            View v = (View) vo;
            if (v.isAttachedToWindow()) {
                Context c = v.getContext();
                // Unwraps ContextWrapper layers until it reaches an Activity or a context that is
                // not a wrapper.
                while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                    c = ((ContextWrapper) c).getBaseContext();
                }
                // Only this exact activity class qualifies; any other activity yields null.
                if (c instanceof Activity
                        && "com.syrotec.app.MainActivity".equals(c.getClass().getName())) {
                    Activity a = (Activity) c;
                    // A finishing activity, or one without window focus such as one under a
                    // dialog, yields null.
                    if (!a.isFinishing() && a.hasWindowFocus()) {
                        host = a; // النشاط قائم ويملك تركيز النافذة
                    }
                }
            }
        }
        return host;
    }
}
