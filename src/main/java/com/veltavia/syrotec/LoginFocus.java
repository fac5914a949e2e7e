/*
 * Gives the Flutter view input focus when its semantics show a screen and no view of the window
 * has focus, as after sign-in hands over to the Flutter host, so the remote's keys reach Flutter.
 * A native view that holds focus keeps it. The root view is read from the bridge's field a.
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
            if (root != null && root.isShown() && root.hasWindowFocus()
                    && root.getRootView().findFocus() == null) {
                root.requestFocus();
            }
        } catch (ReflectiveOperationException e) {
            Log.w("KaserLoginFocus", "focus " + e.getClass().getSimpleName());
        }
    }
}
