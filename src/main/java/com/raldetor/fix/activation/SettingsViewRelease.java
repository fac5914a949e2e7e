/*
 * Registers each view at most once for detach notifications and, if a detach still holds on a
 * later main-loop pass, passes the view to SettingsLanguageAction.kaserFixReleaseIfDetached. The
 * listener is never removed, so every later detach repeats this check.
 */
package com.raldetor.fix.activation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.veltavia.syrotec.SettingsLanguageAction;

import java.util.Map;
import java.util.WeakHashMap;

/** Releases a settings view's references once it has stayed detached from its window. */
public final class SettingsViewRelease {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Weak keys let a view be collected once nothing else holds it; an entry only records that its
   * listener is already installed.
   */
  private static final Map<View, Boolean> WATCHED = new WeakHashMap<>();

  private SettingsViewRelease() {}

  public static void watch(final View view) {
    if (view == null) return;
    try {
      synchronized (WATCHED) {
        if (WATCHED.containsKey(view)) return;
        WATCHED.put(view, Boolean.TRUE);
      }
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View ignored) {}

            @Override
            public void onViewDetachedFromWindow(final View detached) {
              // Deferring the check means a view detached and reattached within one pass is seen
              // as attached and left alone.
              MAIN.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      try {
                        if (!detached.isAttachedToWindow()) {
                          SettingsLanguageAction.kaserFixReleaseIfDetached(detached);
                        }
                      } catch (RuntimeException ignored) {
                      }
                    }
                  });
            }
          });
    } catch (RuntimeException ignored) {
    }
  }
}
