/*
 * Starts, verifies or abandons an automatic catalog refresh around the creation of the host's main
 * activity. beforeCreate builds one shared instance, which registers for lifecycle callbacks and
 * runs enter on each creation. enter rolls back any pending transaction and, on a first or armed
 * creation, asks RefreshSchedule for a ticket and prepares CatalogTransaction. Resumes and
 * semantics updates queue a debounced inspect, which reads the accessibility tree through screen.
 * A validated home screen commits the ticket; an error screen or a timeout recreates the activity
 * so that the next enter rolls back. generation, ticket and pendingScope let stale callbacks
 * detect that they are out of date.
 */
package com.raldetor.refresh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.raldetor.fix.Reflect;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** UI orchestration only; the data contract is isolated in RefreshSchedule and CatalogTransaction. */
public final class ContentRefreshGate implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "KaserAutoRefresh";
    private static final String MAIN = "com.syrotec.app.MainActivity";
    private static final String PROBE_KEY = "home_probe.versionCode";
    /**
     * If no activity has been started for at least this long, the next main-activity resume is
     * marked as a warm entry.
     */
    private static final long WARM_ENTRY_MS = 15L * 60L * 1000L;
    /**
     * Rollback failures are counted in prefs, so the count survives restarts. The third failure in
     * a row quarantines the journal.
     */
    private static final int MAX_ROLLBACK_FAILURES = 3;
    /**
     * Created by the first matching beforeCreate and never cleared, so later creations reuse its
     * prefs, schedule and executor.
     */
    private static ContentRefreshGate instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final CatalogTransaction tx;
    private final RefreshSchedule schedule;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so catalog validation and cleanup never run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Latest provider from semanticsUpdated, held weakly so it does not keep its view alive.
     */
    private WeakReference<Object> semantics = new WeakReference<>(null);
    /**
     * Non-null while a refresh started by enter waits for a home-screen check; pendingScope holds
     * that refresh's scope.
     */
    private RefreshSchedule.Ticket ticket;
    private String pendingScope = "";
    /**
     * Fingerprint already handed to a background check, so repeated inspections of the same
     * catalog do not validate it again. It is cleared on failure so a later inspection can retry.
     */
    private String checkedFingerprint = "";
    private int versionCode;
    /**
     * Incremented by every enter. Delayed and background callbacks compare it with a snapshot and
     * drop work begun under an earlier creation.
     */
    private int generation;
    /**
     * Count of started activities; when it falls to zero, the time is recorded in stoppedAt.
     */
    private int started;
    private long stoppedAt;
    private boolean foreground;
    private boolean warmEntry;
    private boolean checking;
    private boolean queued;
    private boolean created;
    /**
     * Set just before a recreate that should start a refresh. The next enter consumes it as if
     * that creation were a first launch.
     */
    private boolean armed;
    /**
     * Blocks inspection and recovery between a recreate call and the next enter, which clears it.
     */
    private boolean restartPending;

    /**
     * Scope times are stored under "success.<scope>" and "attempt.<scope>". commit is used so that
     * save reports a failed write, and begin then refuses the ticket.
     */
    private ContentRefreshGate(Activity activity) throws IOException {
        app = activity.getApplicationContext();
        prefs = app.getSharedPreferences("kaser_catalog_refresh_v1", Context.MODE_PRIVATE);
        tx = new CatalogTransaction(
                app.getFilesDir(),
                new File(app.getFilesDir(), "kaser_catalog_refresh_transaction")
        );
        schedule = new RefreshSchedule(new RefreshSchedule.Store() {
            @Override public RefreshSchedule.State read(String scope) {
                return new RefreshSchedule.State(
                        prefs.getLong("success." + scope, 0L),
                        prefs.getLong("attempt." + scope, 0L)
                );
            }
            @Override public boolean save(String scope, RefreshSchedule.State state) {
                return prefs.edit()
                        .putLong("success." + scope, state.lastSuccessMs)
                        .putLong("attempt." + scope, state.lastAttemptMs)
                        .commit();
            }
        });
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /** Entry hook for MainActivity creation; failures are logged and never propagate. */
    public static void beforeCreate(Activity activity, Bundle state) {
        // Acts only for that package and that exact activity class. Any other activity returns
        // before the instance is created.
        if (!"com.raldetor.vip".equals(activity.getPackageName())
                || !MAIN.equals(activity.getClass().getName())) return;
        try {
            // If the constructor throws, instance stays null and the next creation tries again.
            // Exceptions from enter, such as a rethrown rollback failure, are only logged.
            if (instance == null) instance = new ContentRefreshGate(activity);
            instance.enter(activity, state);
        } catch (Exception e) {
            Log.w(TAG, "state=deferred type=" + e.getClass().getSimpleName());
        }
    }

    /** Stores the provider only; inspection runs later on the UI thread. */
    public static void semanticsUpdated(Object provider) {
        // Updates that arrive before the first beforeCreate are ignored.
        ContentRefreshGate gate = instance;
        if (gate == null) return;
        gate.semantics = new WeakReference<>(provider);
        gate.queue();
    }

    /**
     * Returns an empty string when the key is absent. Every caller passes the result through
     * CatalogTransaction.validScope before using it.
     */
    private String scope() {
        return app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.active", "");
    }

    /**
     * Any exception, including a missing service, counts as offline.
     */
    private boolean network() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    private void enter(Activity activity, Bundle state) throws IOException {
        // Clearing the in-progress flags and bumping generation ensures work left over from the
        // previous activity instance cannot block or affect this one.
        generation++;
        checking = false;
        queued = false;
        restartPending = false;
        checkedFingerprint = "";
        current = new WeakReference<>(activity);
        // A transaction that is still pending was neither completed nor rolled back. Example:
        // failures 1 and 2 are stored and rethrown, so beforeCreate logs a deferral and the next
        // creation retries; on failure 3 the journal is quarantined instead.
        if (tx.pending()) {
            try {
                tx.rollback();
                if (prefs.contains("rollback.failures")) {
                    prefs.edit().remove("rollback.failures").commit();
                }
            } catch (IOException e) {
                int failures = prefs.getInt("rollback.failures", 0) + 1;
                if (failures < MAX_ROLLBACK_FAILURES) {
                    prefs.edit().putInt("rollback.failures", failures).commit();
                    throw e;
                }
                // After bounded retries, quarantine the journal instead of retrying forever.
                tx.quarantine(System.currentTimeMillis());
                prefs.edit().remove("rollback.failures").commit();
                Log.w(TAG, "state=journal_quarantined failures=" + failures);
            }
            // The catalog has been restored, so the old ticket is released from the schedule's
            // in-flight slot.
            if (ticket != null) schedule.cancel(ticket);
            ticket = null;
            pendingScope = "";
            Log.i(TAG, "state=recovered");
        }
        // A restored creation (non-null state) or any later enter counts as not first. Launches
        // that carry a cached engine id, a data URI or a VIEW action never start a refresh.
        boolean firstCreation = !created && state == null;
        boolean forcedRestart = armed;
        created = true;
        armed = false;
        Intent intent = activity.getIntent();
        if (!firstCreation && !forcedRestart || intent == null || intent.hasExtra("cached_engine_id")
                || intent.getData() != null || Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        // A refresh starts only if the current catalog is complete, matches its recorded
        // fingerprint, and the home screen has been seen under this versionCode.
        String active = scope();
        if (!CatalogTransaction.validScope(active)) return;
        File catalog = tx.catalog(active);
        if (!CatalogTransaction.quickComplete(catalog)) return;
        if (!prefs.getString("fingerprint." + active, "")
                .equals(CatalogTransaction.fingerprint(catalog))) return;
        if (prefs.getInt(PROBE_KEY, -1) != versionCode()) return;
        // Only network and timing are left to decide, because the other conditions are fixed to
        // permissive values. A non-null ticket means the attempt time is already persisted.
        RefreshSchedule.Ticket candidate = schedule.begin(active, new RefreshSchedule.Conditions(
                true, true, false, network(), false), System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        if (candidate == null) return;
        try {
            // If prepare fails, the ticket is cancelled so the schedule's in-flight slot does not
            // block for MAX_ATTEMPT_MS.
            tx.prepare(active, System.currentTimeMillis());
            ticket = candidate;
            pendingScope = active;
            Log.i(TAG, "state=started intervalHours=24");
            final int run = generation;
            // If the same creation still holds this ticket after MAX_ATTEMPT_MS, recovery is
            // requested.
            ui.postDelayed(() -> {
                if (run == generation && ticket == candidate) requestRecovery();
            }, RefreshSchedule.MAX_ATTEMPT_MS);
        } catch (IOException e) {
            schedule.cancel(candidate);
            Log.w(TAG, "state=prepare_failed");
        }
    }

    /**
     * Combines bursts of calls into one inspect, run 650 ms after the first call; calls inside
     * that window are dropped.
     */
    private void queue() {
        if (queued) return;
        queued = true;
        ui.postDelayed(() -> {
            queued = false;
            inspect();
        }, 650L);
    }

    /**
     * Looks the field up on the runtime class of owner and reads it.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        return Reflect.field(owner.getClass(), name).get(owner);
    }

    private int versionCode() {
        // 0 means the value is not loaded yet. A lookup failure caches -2 and is never retried.
        if (versionCode == 0) {
            try {
                versionCode = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                versionCode = -2;
            }
        }
        return versionCode;
    }

    /** 0 foreign/incomplete, 1 home, 2 delivery error. Never clicks or navigates. */
    private int screen(Activity activity) {
        try {
            // A screen without focus, or one that is finishing, destroyed or in
            // picture-in-picture, is never classified.
            if (!activity.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()
                    || activity.isInPictureInPictureMode()) return 0;
            if (field(activity, "p") != null) return 0;
            Object provider = semantics.get();
            if (!(provider instanceof AccessibilityNodeProvider)) return 0;
            View host = (View) field(provider, "a");
            if (!host.isShown() || !host.hasWindowFocus()) return 0;
            Context context = host.getContext();
            // Unwraps context wrappers to reach the activity that owns the host view, which must
            // be the one being checked.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context != activity) return 0;
            Map<?, ?> objects = (Map<?, ?>) field(provider, "g");
            // Too many semantics nodes: treat the screen as foreign rather than scanning them all.
            if (objects.size() > 450) return 0;
            boolean movies = false, series = false, live = false, error = false;
            int width = host.getWidth(), height = host.getHeight();
            AccessibilityNodeProvider native_ = (AccessibilityNodeProvider) provider;
            // Iterates over a copy of the keys, so changes to the map during node creation cannot
            // break the loop.
            for (Object key : new ArrayList<>(objects.keySet())) if (key instanceof Integer) {
                AccessibilityNodeInfo node = native_
                        .createAccessibilityNodeInfo(((Integer) key).intValue());
                if (node == null) continue;
                try {
                    if (!node.isVisibleToUser()) continue;
                    String label = (String.valueOf(node.getText() == null ? "" : node.getText())
                            + " " + String.valueOf(node.getContentDescription() == null
                            ? "" : node.getContentDescription())).toLowerCase(Locale.ROOT);
                    // Error text is matched on every visible node, before the clickable and size
                    // filter.
                    if (label.contains("تعذر تحميل المحتوى") || label.contains("تعذّر تحميل المحتوى")
                            || label.contains("failed to load content")) error = true;
                    Rect bounds = new Rect();
                    node.getBoundsInScreen(bounds);
                    // Only clickable nodes at least 14% of the host's width and 12% of its height
                    // count as tiles. Example: a 1080x1920 host needs bounds of at least 151.2 by
                    // 230.4 pixels.
                    if (!node.isClickable() || bounds.width() < width * 0.14
                            || bounds.height() < height * 0.12) continue;
                    movies |= label.contains("أفلام") || label.contains("الأفلام")
                            || label.contains("movies");
                    series |= label.contains("مسلسلات") || label.contains("series");
                    live |= label.contains("مباشر") || label.contains("live");
                } finally { node.recycle(); }
            }
            // Home requires all three tiles. Recording the current versionCode under PROBE_KEY is
            // what later allows enter to start a refresh.
            if (movies && series && live) {
                if (prefs.getInt(PROBE_KEY, -1) != versionCode()) {
                    prefs.edit().putInt(PROBE_KEY, versionCode()).apply();
                }
                return 1;
            }
            // An error is reported only when the home tiles were not all found. Any reflection or
            // cast failure above yields 0.
            return error ? 2 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void inspect() {
        Activity activity = current.get();
        if (activity == null || !foreground || !MAIN.equals(activity.getClass().getName())
                || restartPending) return;
        // With no ticket and no warm entry, a probed home screen and an unchanged,
        // already-verified catalog mean nothing remains to do, so the accessibility scan is
        // skipped.
        if (ticket == null && !warmEntry && prefs.getInt(PROBE_KEY, -1) == versionCode()) {
            try {
                String knownScope = scope();
                if (CatalogTransaction.validScope(knownScope)
                        && CatalogTransaction.fingerprint(tx.catalog(knownScope))
                        .equals(prefs.getString("fingerprint." + knownScope, ""))) return;
            } catch (IOException ignored) {
                return;
            }
        }
        final int screenState = screen(activity);
        // An error screen during a refresh triggers a restart, which lets enter roll the catalog
        // back.
        if (ticket != null && screenState == 2) {
            requestRecovery();
            return;
        }
        if (screenState != 1 || checking) return;
        String active = scope();
        if (!CatalogTransaction.validScope(active)) return;
        // While a ticket is outstanding, catalogs in any other scope are ignored.
        if (ticket != null && !active.equals(pendingScope)) return;
        try {
            final File catalog = tx.catalog(active);
            final String fingerprint = CatalogTransaction.fingerprint(catalog);
            // An unchanged, verified catalog needs no check. On a warm entry the schedule is
            // consulted once, and warmEntry is cleared whatever the decision.
            if (ticket == null && fingerprint.equals(prefs.getString("fingerprint." + active, ""))) {
                if (warmEntry) {
                    warmEntry = false;
                    RefreshSchedule.Decision reconsidered = RefreshSchedule.decide(
                            new RefreshSchedule.State(prefs.getLong("success." + active, 0L),
                                    prefs.getLong("attempt." + active, 0L)),
                            new RefreshSchedule.Conditions(true, true, false, network(), false),
                            System.currentTimeMillis());
                    // A refresh is due: restart the host activity so the next creation starts it.
                    if (reconsidered == RefreshSchedule.Decision.READY) {
                        armed = true;
                        restartPending = true;
                        activity.recreate();
                    }
                }
                return;
            }
            // Validation reads the file on the io thread. The snapshots let the UI callback detect
            // a newer creation or a different ticket.
            if (fingerprint.equals(checkedFingerprint)) return;
            checkedFingerprint = fingerprint;
            checking = true;
            final int generationSnapshot = generation;
            final RefreshSchedule.Ticket ticketSnapshot = ticket;
            io.execute(() -> {
                boolean ok = CatalogValidator.complete(catalog)
                        && fingerprint.equals(CatalogTransaction.fingerprint(catalog));
                // Back on the UI thread, the screen, scope and foreground state are checked again.
                // Any mismatch clears checkedFingerprint so a later inspection retries.
                ui.post(() -> {
                    if (generationSnapshot != generation) return;
                    checking = false;
                    if (!ok || !active.equals(scope()) || screen(activity) != 1 || !foreground) {
                        checkedFingerprint = "";
                        return;
                    }
                    try {
                        long now = System.currentTimeMillis();
                        if (ticketSnapshot == null) {
                            // Adopt the current validated catalog as the baseline success time.
                            if (!prefs.edit().putLong("success." + active, now).commit()) return;
                            Log.i(TAG, "state=baseline_verified");
                        } else {
                            // A ticket that was replaced or cancelled since the check began makes
                            // this result obsolete.
                            if (ticketSnapshot != ticket || !active.equals(pendingScope)) return;
                            // If the schedule commit fails, the exception skips clearing the
                            // ticket and recording the fingerprint, and the failure is only
                            // logged.
                            tx.markComplete();
                            if (!schedule.complete(ticketSnapshot, active, true, now)) {
                                throw new IOException("schedule commit");
                            }
                            ticket = null;
                            pendingScope = "";
                            Log.i(TAG, "state=success");
                            // Cleanup runs off the UI thread; a failure here is only logged.
                            io.execute(() -> {
                                try { tx.finishComplete(); }
                                catch (IOException e) { Log.w(TAG, "state=cleanup_deferred"); }
                            });
                        }
                        // The fingerprint is recorded last, so the fast paths above treat this
                        // catalog as verified only after everything before it succeeded.
                        prefs.edit().putString("fingerprint." + active, fingerprint).commit();
                        warmEntry = false;
                    } catch (Exception e) {
                        Log.w(TAG, "state=commit_deferred");
                    }
                });
            });
        } catch (Exception e) {
            checking = false;
            Log.w(TAG, "state=inspection_deferred");
        }
    }

    /**
     * Restarts the activity so that the next enter finds the pending transaction and rolls it
     * back.
     */
    private void requestRecovery() {
        Activity activity = current.get();
        if (activity == null || ticket == null || restartPending || !foreground) return;
        // Only restart when the host is recognisably showing home or a delivery error.
        if (screen(activity) == 0) return;
        // Clearing armed means the restarted creation recovers the catalog but does not begin a
        // new refresh.
        restartPending = true;
        armed = false;
        Log.w(TAG, "state=restoring_previous_catalog");
        activity.recreate();
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) { started++; }
    /**
     * Any resumed activity becomes current, but only the main activity queues an inspection.
     */
    @Override public void onActivityResumed(Activity a) {
        foreground = true;
        current = new WeakReference<>(a);
        if (MAIN.equals(a.getClass().getName())) {
            // stoppedAt is 0 when nothing was stopped since the last resume. Example: a 20-minute
            // background stay is at least 15 minutes, so warmEntry is set.
            if (stoppedAt != 0 && SystemClock.elapsedRealtime() - stoppedAt >= WARM_ENTRY_MS) {
                warmEntry = true;
            }
            stoppedAt = 0;
            queue();
        }
    }
    @Override public void onActivityPaused(Activity a) {
        // Only the current activity's pause clears foreground, so a pause that arrives after
        // another activity has resumed does not reset it.
        if (current.get() == a) foreground = false;
    }
    @Override public void onActivityStopped(Activity a) {
        // The count is kept at or above zero even when stops and starts are unbalanced.
        started = Math.max(0, started - 1);
        if (started == 0) stoppedAt = SystemClock.elapsedRealtime();
    }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {
        if (current.get() == a) current = new WeakReference<>(null);
    }
}
