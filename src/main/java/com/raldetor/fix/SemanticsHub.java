/*
 * Funnels semantics updates and key events into the gate and several fixes. updated keeps only the
 * newest object, weakly, and posts RUN at most once. dispatch hands that object to each consumer
 * in a fixed order, catching per consumer so one failure does not stop the rest. The file also
 * keeps a one-slot tile cache tied to a generation counter that every update bumps. A stored tile
 * therefore expires on the next update or after 500ms.
 */
package com.raldetor.fix;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.veltavia.syrotec.HomeBrandBadge;
import com.veltavia.syrotec.LoginFocus;
import com.veltavia.syrotec.OriginalHistoryChannel;
import com.veltavia.syrotec.PhoneLanguageRow;

import java.lang.ref.WeakReference;

/**
 * One delivery point for semantics updates that several fixes need.
 *
 * Updates are coalesced: at most one dispatch runs per MIN_INTERVAL_MS on the
 * main thread, and each dispatch hands the latest object to every fix once.
 * {@link #flush()} runs a pending dispatch immediately, and
 * {@link #key(KeyEvent)} does so on every key event.
 */
public final class SemanticsHub {
    private static final String TAG = "KaserSemanticsHub";

    static final long MIN_INTERVAL_MS = 120;

    private SemanticsHub() {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable RUN = new Runnable() {
        @Override
        public void run() {
            dispatch();
        }
    };

    private static WeakReference<Object> latest = new WeakReference<Object>(null);
    private static boolean scheduled;
    private static long lastRun;

    /** Called on every semantics update. */
    public static void updated(Object activity) {
        if (activity == null) return;
        // Bumped before the scheduled check, so even a coalesced update invalidates the tile
        // cache.
        generation++;
        // Replaced even when a run is pending, so the pending dispatch sees the newest object.
        latest = new WeakReference<Object>(activity);
        if (scheduled) return;
        scheduled = true;
        // Example: lastRun 1000 and now 1050 gives wait 70; at now 1200 it gives 0.
        long wait = Math.max(0, lastRun + MIN_INTERVAL_MS - SystemClock.uptimeMillis());
        MAIN.postDelayed(RUN, wait);
    }

    /**
     * Key input: records it for {@link PosterCache}, lets the gate reschedule
     * its recheck, and runs any pending dispatch.
     */
    public static void key(KeyEvent event) {
        PosterCache.touched();
        // Gate exceptions are swallowed so flush still runs.
        try {
            SemanticsGate.key(event);
        } catch (RuntimeException ignored) {
        }
        flush();
    }

    /** Run now if {@link #updated} has work pending. Main thread only. */
    public static void flush() {
        // Off the main thread nothing happens and the posted RUN still fires later.
        if (!scheduled || Looper.myLooper() != Looper.getMainLooper()) return;
        // Removing the posted RUN keeps the same work from dispatching twice.
        MAIN.removeCallbacks(RUN);
        dispatch();
    }

    private static void dispatch() {
        // Cleared first, so an update arriving during this dispatch schedules a fresh run.
        scheduled = false;
        lastRun = SystemClock.uptimeMillis();
        Object activity = latest.get();
        // If the object was collected, nothing is delivered, but lastRun still advanced.
        if (activity == null) return;
        try {
            // The gate runs first, so it has already looked at this update before the other
            // consumers see it.
            SemanticsGate.inspect(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "gate " + e.getClass().getSimpleName());
        }
        try {
            LoginFocus.updated(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "login " + e.getClass().getSimpleName());
        }
        try {
            PhoneLanguageRow.updated(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "row " + e.getClass().getSimpleName());
        }
        try {
            HomeBrandBadge.updated(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "badge " + e.getClass().getSimpleName());
        }
        try {
            OriginalHistoryChannel.updated(activity);
        } catch (RuntimeException e) {
            Log.w(TAG, "history " + e.getClass().getSimpleName());
        }
    }

    /** Object whose semantics updated most recently. */
    public static Object bridge() {
        // May be null once the last object has been collected or before any update.
        return latest.get();
    }

    // generation bumps on every semantics update, so a cached tile keyed to it
    // is dropped by the next update; the TTL limits its age otherwise.
    private static final long TILE_TTL_MS = 500;
    private static long generation;
    private static long tileGeneration = -1;
    private static long tileAt;
    private static WeakReference<Object> tile = new WeakReference<Object>(null);
    private static boolean tileIsNull;

    /**
     * Whether a stored tile is still valid. An absent tile is also a result,
     * so emptiness is cached too.
     */
    public static boolean tileCached() {
        // All three must hold. Example: stored at 1000 in generation 5, it is valid at 1400 in
        // generation 5, stale at 1600, and stale immediately once any update moves generation to
        // 6.
        return tileGeneration == generation
                && SystemClock.uptimeMillis() - tileAt <= TILE_TTL_MS
                && (tileIsNull || tile.get() != null);
    }

    /** The stored tile, or null when none was found. */
    public static Object tileValue() {
        // Meaningful only right after tileCached returns true; otherwise the value may be stale or
        // a collected null.
        return tileIsNull ? null : tile.get();
    }

    /** Store a tile (or its absence) for the current generation. */
    public static void storeTile(Object found) {
        tileGeneration = generation;
        tileAt = SystemClock.uptimeMillis();
        tileIsNull = found == null;
        // Weak so the cache never keeps a tile alive; tileIsNull tells a stored absence apart from
        // a referent that was collected.
        tile = new WeakReference<Object>(found);
    }
}
