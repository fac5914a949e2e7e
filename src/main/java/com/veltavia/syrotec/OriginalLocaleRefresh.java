/*
 * Registers one process-wide listener for activity lifecycle and configuration changes. After a
 * short delay it compares the current login language with the boot language. When they differ on a
 * focused main activity, it launches the restart activity with this process id. Resume,
 * configuration change and languageChanged all go through schedule, which collapses bursts into
 * one pending check on the main thread. Pausing the tracked activity cancels that check. The
 * launch goes ahead only when the decision's claim returns true, and a launch that throws is
 * reported back to the decision.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Watches the login language while MainActivity is in front. When it no longer
 * matches the language the app booted with, starts EvoRestartActivity and hands
 * it the current process id.
 */
public final class OriginalLocaleRefresh implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
  private static final String MAIN =
      "com.syrotec.app.MainActivity";
  private static final String RESTART =
      "com.veltavia.syrotec.EvoRestartActivity";
  /**
   * Set once by watch, so later watch calls return early and the callbacks are never registered
   * twice.
   */
  private static OriginalLocaleRefresh active;
  private final Application app;
  private final LocaleReloadDecision decision;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Held weakly so this long-lived listener does not keep a resumed activity alive; it starts
   * empty, so a check that runs before any resume does nothing.
   */
  private WeakReference<Activity> front = new WeakReference<>(null);
  private OriginalLocaleRefresh(Application app, boolean bootArabic) {
    this.app = app; decision = new LocaleReloadDecision(bootArabic);
  }
  static synchronized void watch(Context context, boolean bootArabic) {
    // Registering callbacks needs an Application, so other contexts are silently ignored.
    if (active != null || !(context.getApplicationContext() instanceof Application)) return;
    Application app = (Application) context.getApplicationContext();
    OriginalLocaleRefresh refresh = new OriginalLocaleRefresh(app, bootArabic);
    app.registerActivityLifecycleCallbacks(refresh);
    app.registerComponentCallbacks(refresh);
    active = refresh;
  }
  private final Runnable check = new Runnable() {
    public void run() {
      Activity activity = front.get();
      if (activity == null || activity.isFinishing()
          || activity.isDestroyed()
          || !MAIN.equals(activity.getClass().getName())) return;
      boolean arabic = KaserLoginLocale.arabic(app);
      if (arabic == decision.bootArabic) return;
      // Only restart while the activity has window focus; otherwise check again later.
      if (!activity.hasWindowFocus()) {
        // Polls every 400 ms until focus returns or a pause of the tracked activity removes the
        // callback.
        ui.postDelayed(this, 400);
        return;
      }
      if (!decision.claim(arabic, true)) return;
      try {
        Intent intent = new Intent().setClassName(activity.getPackageName(), RESTART);
        intent.putExtra("old_pid", android.os.Process.myPid());
        activity.startActivity(intent);
      } catch (RuntimeException ignored) {
        // A failed startActivity, for example one that throws ActivityNotFoundException, is not
        // rethrown; the decision is told instead.
        decision.failed();
      }
    }
  };
  /**
   * Removing the callback first keeps at most one check pending, so several events within 160 ms
   * produce one run, 160 ms after the last of them.
   */
  private void schedule() { ui.removeCallbacks(check); ui.postDelayed(check, 160); }
  static void languageChanged() { if (active != null) active.schedule(); }
  public void onConfigurationChanged(Configuration cfg) { schedule(); }
  public void onActivityResumed(Activity activity) { front = new WeakReference<>(activity); schedule(); }
  public void onActivityPaused(Activity activity) {
    // Only the tracked activity's pause clears it; a pause from any other activity leaves the
    // pending check in place.
    if (front.get() == activity) { front.clear(); ui.removeCallbacks(check); }
  }
  public void onLowMemory() {}
  public void onActivityCreated(Activity a, Bundle b) {}
  public void onActivityStarted(Activity a) {}
  public void onActivityStopped(Activity a) {}
  public void onActivitySaveInstanceState(Activity a, Bundle b) {}
  public void onActivityDestroyed(Activity a) {}
}
