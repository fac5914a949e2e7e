/*
 * Debounces search queries per SearchTarget and runs the filter on SearchIndex.WORKER, posting
 * results back to the main looper. Each call stores a fresh generation token. Delayed runs and
 * results from older calls compare their token by identity and drop themselves, so only the latest
 * query is applied.
 */
package com.raldetor.fix.player;

import android.os.Handler;
import android.os.Looper;

public final class SearchAsync {

    private static final long DEBOUNCE_MS = 200;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final java.util.Map<SearchTarget, Object> GENERATION =
            new java.util.WeakHashMap<SearchTarget, Object>();
    private static final java.util.Map<SearchTarget, Runnable> PENDING =
            new java.util.WeakHashMap<SearchTarget, Runnable>();

    private SearchAsync() {}

    public static void query(final SearchTarget target, final String query) {
        final Object generation = new Object();
        GENERATION.put(target, generation);

        Runnable old = PENDING.remove(target);
        if (old != null) MAIN.removeCallbacks(old);

        // Blank queries are applied at once, with no delay and no worker hop.
        if (SearchIndex.blank(query)) {
            target.kaserApply(target.kaserFilter(query));
            return;
        }

        final Runnable request = new Runnable() {
            @Override public void run() {
                PENDING.remove(target);
                if (GENERATION.get(target) != generation) return;
                try {
                    SearchIndex.WORKER.execute(new Runnable() {
                        @Override public void run() {
                            final int[] visible;
                            try {
                                // kaserFilter runs on the worker thread here; if it throws, the
                                // error is logged and that query applies nothing.
                                visible = target.kaserFilter(query);
                            } catch (Throwable t) {
                                android.util.Log.w("KaserSearch",
                                        "filter failed: " + t.getClass().getSimpleName());
                                return;
                            }
                            MAIN.post(new Runnable() {
                                @Override public void run() {
                                    if (GENERATION.get(target) != generation) return;
                                    target.kaserApply(visible);
                                }
                            });
                        }
                    });
                } catch (RuntimeException e) {
                    // If the worker rejects the task, the filter runs synchronously on the main
                    // thread instead.
                    target.kaserApply(target.kaserFilter(query));
                }
            }
        };

        PENDING.put(target, request);
        // Waits 200 ms; another call within that time cancels this one.
        MAIN.postDelayed(request, DEBOUNCE_MS);
    }
}
