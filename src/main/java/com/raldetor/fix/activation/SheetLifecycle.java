/*
 * Ties a dialog to its host activity: an application-wide lifecycle callback dismisses it when
 * that activity is destroyed, and a listener on the dialog's decor view dismisses it on a later
 * main-loop pass after the window detaches. Whichever fires first unregisters the application
 * callback, so it does not outlive the dialog. Dialog and activity are held only through weak
 * references, and a runtime failure while wiring this up is swallowed, leaving the dialog
 * unwatched.
 */
package com.raldetor.fix.activation;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.lang.ref.WeakReference;

/** Dismisses a sheet dialog when its host activity is destroyed or its window detaches. */
public final class SheetLifecycle {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private SheetLifecycle() {}

  public static void watch(final Dialog dialog, final Activity host) {
    if (dialog == null || host == null) return;
    try {
      final Application app = host.getApplication();
      if (app == null) return;
      final WeakReference<Dialog> sheet = new WeakReference<>(dialog);
      final WeakReference<Activity> activityRef = new WeakReference<>(host);
      final Application.ActivityLifecycleCallbacks callbacks =
          new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(final Activity activity, final Bundle saved) {}

            @Override
            public void onActivityStarted(final Activity activity) {}

            @Override
            public void onActivityResumed(final Activity activity) {}

            @Override
            public void onActivityPaused(final Activity activity) {}

            @Override
            public void onActivityStopped(final Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(
                final Activity activity, final Bundle outState) {}

            @Override
            public void onActivityDestroyed(final Activity activity) {
              // The callback sees every activity in the application, so it acts only for the one
              // host it was created with.
              if (activity != activityRef.get()) return;
              app.unregisterActivityLifecycleCallbacks(this);
              dismissQuietly(sheet.get());
            }
          };
      app.registerActivityLifecycleCallbacks(callbacks);
      final Window window = dialog.getWindow();
      // Without a window or decor view only the activity callback is installed.
      final View root = window == null ? null : window.getDecorView();
      if (root != null) {
        root.addOnAttachStateChangeListener(
            new View.OnAttachStateChangeListener() {
              @Override
              public void onViewAttachedToWindow(final View ignored) {}

              @Override
              public void onViewDetachedFromWindow(final View detached) {
                // Removing both watchers here means a later destruction of the host does not
                // attempt a second dismiss.
                detached.removeOnAttachStateChangeListener(this);
                app.unregisterActivityLifecycleCallbacks(callbacks);
                MAIN.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        final Dialog current = sheet.get();
                        // Rechecking isShowing skips a dialog that was already dismissed or
                        // collected by the time the post runs.
                        if (current != null && current.isShowing()) dismissQuietly(current);
                      }
                    });
              }
            });
      }
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Null is ignored and runtime exceptions from dismiss are swallowed, so callers need no checks
   * of their own.
   */
  static void dismissQuietly(final Dialog dialog) {
    if (dialog == null) return;
    try {
      dialog.dismiss();
    } catch (RuntimeException ignored) {
    }
  }
}
