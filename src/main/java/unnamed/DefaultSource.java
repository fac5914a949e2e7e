/*
 * The clock the zap controller schedules its reconnects by: uptime in milliseconds, the same clock
 * Handler.postAtTime uses.
 */
package unnamed;

import android.os.SystemClock;

public final class DefaultSource {
    public static final DefaultSource INSTANCE = new DefaultSource();

    private DefaultSource() {}

    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
