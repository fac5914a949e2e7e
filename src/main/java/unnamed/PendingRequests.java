/*
 * The one slot through which a caller hands a PlayerRequest to the next player screen: pending is
 * a MapEntry (key, request), and the intent carries only the key. Readers and writers lock
 * INSTANCE. remove clears the slot only while it still holds the given key.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class PendingRequests {
    public static final PendingRequests INSTANCE = new PendingRequests();
    public static MapEntry pending;

    private PendingRequests() {}

    public void remove(String key) {
        synchronized (this) {
            if (pending != null && Intrinsics.areEqual(pending.first, key)) {
                pending = null;
            }
        }
    }
}
