/*
 * The live session's reconnect controller. select records the URL that starts playing and clears
 * the retry state. fail schedules a reconnect through the callback, after 1, 2, 4 and then every
 * 8 seconds, while the controller is active, the screen is alive and the same URL is still
 * selected; recovering is true until that reconnect runs. A select or a new generation (bumped
 * when the player closes) drops any reconnect still pending.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class LiveState {
    private static final String TAG = "KaserLive";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UptimeClock clock;
    private final StateProvider alive;
    private final ValueProvider selectedUrl;
    public Function0 callback;
    public boolean active;
    public int generation;
    public int retries;
    public String source;
    public boolean recovering;
    public boolean left;

    public LiveState(UptimeClock clock, StateProvider alive, ValueProvider selectedUrl,
                     Function0 callback, boolean active) {
        this.clock = clock;
        this.alive = alive;
        this.selectedUrl = selectedUrl;
        this.callback = callback;
        this.active = active;
    }

    public void select(String url) {
        generation++;
        source = url;
        retries = 0;
        recovering = false;
        left = false;
    }

    public void fail() {
        if (!active || callback == null || !alive.get() || !Intrinsics.areEqual(selectedUrl.get(), source)) return;
        long delay = Math.min(8000L, 1000L << Math.min(retries, 3));
        retries++;
        recovering = true;
        int scheduled = generation;
        Log.i(TAG, "reconnect " + retries + " in " + delay + " ms");
        handler.postAtTime(() -> {
            if (scheduled != generation || !active || callback == null || !alive.get()) return;
            recovering = false;
            callback.invoke();
        }, clock.uptimeMillis() + delay);
    }
}
