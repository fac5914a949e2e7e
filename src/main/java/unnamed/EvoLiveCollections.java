/*
 * The live menu's folder loading, as far as KaserFixCollections uses it: a Session names the load
 * in progress (its generation and section), current tells whether a batch still belongs to it,
 * and fetch loads one folder, reporting through Done on the main thread. No folder source is
 * connected to the player yet, so every fetch reports failure.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class EvoLiveCollections {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EvoLiveCollections() {}

    public static final class Session {
        public int generation;
        public String section;
    }

    public interface Done {
        void done(boolean ok);
    }

    static boolean current(Session session, int generation, String section) {
        return session != null && session.generation == generation && Check.areEqual(session.section, section);
    }

    static void fetch(Session session, String id, Done done) {
        MAIN.post(() -> done.done(false));
    }
}
