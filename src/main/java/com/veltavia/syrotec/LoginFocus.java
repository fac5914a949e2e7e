/*
 * Gives the Flutter view input focus once its semantics show a screen, so that after sign-in hands
 * over to the Flutter host the remote's keys reach Flutter rather than no view at all. The root
 * view is read from the bridge's field a by reflection.
 */
package com.veltavia.syrotec;

import android.util.Log;
import android.view.View;

import com.raldetor.fix.Reflect;

public final class LoginFocus {
    private LoginFocus() {}

    public static void updated(Object bridge) {
        try {
            View root = (View) Reflect.field(bridge.getClass(), "a").get(bridge);
            // Only a shown view in the focused window takes focus; a dialog on top keeps its own.
            if (root != null && root.isShown() && root.hasWindowFocus() && !root.hasFocus()) {
                root.requestFocus();
            }
        } catch (ReflectiveOperationException e) {
            Log.w("KaserLoginFocus", "focus " + e.getClass().getSimpleName());
        }
    }
}
