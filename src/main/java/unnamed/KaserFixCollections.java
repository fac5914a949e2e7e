/*
 * Batch drives each load. pump runs step; step starts fetches up to a limit, and once every fetch
 * has settled it either starts one retry round over the failed ids or reports through done exactly
 * once. Before each step, EvoLiveCollections.current is checked with the session, generation and
 * section. If that check fails, the batch just marks itself finished and never calls done. State
 * lives only in the Batch fields and is changed from the fetch callbacks through pump.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads folders with limited parallelism, retries failed folders once one at a time, and
 * finishes with the folders that loaded when only some of them failed.
 */
public final class KaserFixCollections {
    private static final String TAG = "KaserCollections";
    private static final int PARALLEL = 4;

    private KaserFixCollections() {}

    /**
     * Only the ids from start onward are fetched and counted. When some but not all of them fail,
     * the failed ids are removed from sourceIds itself, so the caller's list changes.
     */
    public static void load(EvoLiveCollections.Session session,
                            List<String> sourceIds,
                            int start,
                            int requestGeneration,
                            String section,
                            EvoLiveCollections.Done done) {
        new Batch(session, sourceIds, start, requestGeneration, section, done).pump();
    }

    private static final class Batch {
        final EvoLiveCollections.Session session;
        final List<String> ids;
        final EvoLiveCollections.Done done;
        final int generation;
        final String section;
        final boolean strict;
        final int total;
        final ArrayList<String> failed = new ArrayList<String>();

        List<String> source;
        int next;
        int inFlight;
        boolean retrying;
        boolean finished;
        boolean pumping;
        boolean again;

        Batch(EvoLiveCollections.Session session, List<String> ids, int start, int generation,
              String section, EvoLiveCollections.Done done) {
            this.session = session;
            this.ids = ids;
            this.generation = generation;
            this.section = section;
            this.done = done;
            // With zero or one id, fetches run one at a time, there is no retry round, and a
            // failure always ends in done(false). An empty list reaches done(true) on the first
            // step.
            strict = ids.size() <= 1;
            source = ids;
            next = Math.max(0, start);
            // Example: 10 ids with start 3 gives next = 3 and total = 7. A negative start is
            // treated as 0.
            total = Math.max(0, ids.size() - next);
        }

        void pump() {
            if (pumping) {
                // A fetch can complete synchronously; instead of recursing, ask the running
                // loop for another pass.
                again = true;
                return;
            }
            pumping = true;
            try {
                do {
                    again = false;
                    step();
                } while (again);
            } finally {
                pumping = false;
            }
        }

        private void step() {
            if (finished) return;
            if (!EvoLiveCollections.current(session, generation, section)) {
                finished = true;
                return;
            }
            // Up to PARALLEL fetches run at once in the first round. Retries and strict batches
            // run strictly one at a time.
            int limit = strict || retrying ? 1 : PARALLEL;
            while (inFlight < limit && next < source.size()) {
                final String id = source.get(next++);
                inFlight++;
                EvoLiveCollections.fetch(session, id, new EvoLiveCollections.Done() {
                    // A second done call from the same fetch is ignored, so inFlight is never
                    // decremented twice and the id is not recorded as failed twice.
                    private boolean settled;

                    @Override
                    public void done(boolean ok) {
                        if (settled) return;
                        settled = true;
                        inFlight--;
                        if (!ok) failed.add(id);
                        pump();
                    }
                });
            }
            // Nothing is decided until every started fetch has settled and the current source is
            // used up.
            if (inFlight > 0 || next < source.size()) return;

            // The failed ids become the new source and failed is cleared. Setting again makes
            // pump's loop call step once more, which fetches them one at a time. Ids that fail
            // again are added back to failed.
            if (!retrying && !strict && !failed.isEmpty()) {
                retrying = true;
                source = new ArrayList<String>(failed);
                failed.clear();
                next = 0;
                again = true;
                return;
            }

            finished = true;
            if (failed.isEmpty()) {
                done.done(true);
            } else if (!strict && failed.size() < total) {
                Log.w(TAG, "skipped " + failed.size() + " of " + total
                        + " folders after timeout/failure");
                ids.removeAll(failed);
                done.done(true);
            } else {
                done.done(false);
            }
        }
    }
}
