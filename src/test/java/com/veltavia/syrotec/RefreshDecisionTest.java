package com.veltavia.syrotec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshDecisionTest {
    private static final String ID = "es-0123456789abcdef0123456789abcdef";
    private static final String NONCE = ID.substring(3) + ID.substring(3);

    private static boolean decide(String reason, long generation, long accepted, long redeemedAt,
            boolean can, String witness, long mounted, String nonce) {
        return RefreshDecision.coalesce(reason, generation, accepted, redeemedAt, can, true, ID, ID,
                witness, 2, mounted, 2, nonce, NONCE);
    }

    @Test public void acceptsOnlyANewerMatchingMacAssignedRequest() {
        assertTrue(decide("mac_assigned", 6, 5, 0, true, ID, 2, NONCE));
        assertTrue(decide("mac_assigned", 1, 0, 90_000, true, ID, 2, NONCE));
        assertFalse(decide("reload", 6, 5, 0, true, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 5, 5, 0, true, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 0, -1, 0, true, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, 90_001, true, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, -1, true, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, 0, false, ID, 2, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, 0, true, "es-" + "f".repeat(32), 2, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, 0, true, ID, 3, NONCE));
        assertFalse(decide("mac_assigned", 6, 5, 0, true, ID, 2, NONCE.toUpperCase()));
        assertFalse(decide("mac_assigned", 6, 5, 0, true, ID, 2, null));
        assertFalse(RefreshDecision.coalesce("mac_assigned", 6, 5, 0, true, true, "es-1", "es-1", "es-1",
                2, 2, 2, NONCE, NONCE));
    }
}
