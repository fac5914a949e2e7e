/*
 * Carries the live menu across a player that closes for a channel switch ("play" or "pick") while
 * its menu is open: request remembers the folder the next player opens on (the picked category,
 * else the current one), and take lets only that folder's player, within 15 s, reopen its menu.
 * Any other close forgets it.
 */
package com.veltavia.syrotec;

import android.os.SystemClock;

public final class LiveMenuContinuity {
    private static final long WINDOW_MS = 15000L;
    private static String pendingKey;
    private static long requestedAt;

    private LiveMenuContinuity() {}

    public static synchronized void request(String contextKey, String categoryId, String action) {
        if (!"play".equals(action) && !"pick".equals(action)) {
            pendingKey = null;
            return;
        }
        pendingKey = categoryId != null && !categoryId.isEmpty() ? categoryId : contextKey;
        requestedAt = SystemClock.uptimeMillis();
    }

    public static synchronized boolean take(String contextKey) {
        boolean match = pendingKey != null && pendingKey.equals(contextKey)
                && SystemClock.uptimeMillis() - requestedAt < WINDOW_MS;
        pendingKey = null;
        return match;
    }
}
