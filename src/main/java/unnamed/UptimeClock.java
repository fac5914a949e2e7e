/*
 * The clock the zap controller schedules its reconnects by: uptime in milliseconds, the same clock
 * Handler.postAtTime uses.
 */
package unnamed;

import android.os.SystemClock;

public final class UptimeClock {
    public static final UptimeClock INSTANCE = new UptimeClock();

    private UptimeClock() {}

    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
