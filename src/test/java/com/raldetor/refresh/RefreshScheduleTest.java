/*
 * Unit tests of RefreshSchedule: the pure decide function, which ranks the reasons not to refresh,
 * and the ticket bookkeeping of begin, complete and cancel over an in-memory Store. Wall-clock
 * times sit around a fixed NOW. The fourth argument of begin is a separate clock by which an
 * in-flight ticket ages.
 */
package com.raldetor.refresh;

import static com.raldetor.refresh.RefreshSchedule.Decision.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.raldetor.refresh.RefreshSchedule.Conditions;
import com.raldetor.refresh.RefreshSchedule.State;
import com.raldetor.refresh.RefreshSchedule.Ticket;

public class RefreshScheduleTest {
    private static final long NOW = 1_700_000_000_000L;
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    /**
     * Conditions that pass every check, so only the stored times decide.
     */
    private static final Conditions OK = new Conditions(true, true, false, true, false);

    private static RefreshSchedule.Decision decide(long success, long attempt) {
        return RefreshSchedule.decide(new State(success, attempt), OK, NOW);
    }

    @Test public void decideReportsEachReasonInOrder() {
        State due = new State(NOW - 25 * HOUR, 0);
        // Each row keeps the earlier conditions failing too, so the first one must win.
        assertEquals(BACKGROUND, RefreshSchedule.decide(due, new Conditions(false, false, true, false, true), NOW));
        assertEquals(PLAYING, RefreshSchedule.decide(due, new Conditions(true, false, true, false, true), NOW));
        assertEquals(UNSAFE_SCREEN, RefreshSchedule.decide(due, new Conditions(true, false, false, false, true), NOW));
        assertEquals(BUSY, RefreshSchedule.decide(due, new Conditions(true, true, false, false, true), NOW));
        assertEquals(OFFLINE, RefreshSchedule.decide(new State(0, 0), new Conditions(true, true, false, false, false), NOW));
        // Without a success yet, a first load goes ahead even though the last attempt lies an hour
        // in the future.
        assertEquals(FIRST_LOAD, decide(0, NOW + HOUR));
        // A success or an attempt later than NOW means the clock went back.
        assertEquals(CLOCK_ROLLBACK, decide(NOW + HOUR, 0));
        assertEquals(CLOCK_ROLLBACK, decide(NOW - 25 * HOUR, NOW + MINUTE));
        // Twenty-three hours since success is still recent; at 25 hours the refresh is due.
        assertEquals(RECENT, decide(NOW - 23 * HOUR, NOW - 2 * HOUR));
        // Ten minutes after an attempt is still backoff, while fifteen minutes is enough.
        assertEquals(BACKOFF, decide(NOW - 25 * HOUR, NOW - 10 * MINUTE));
        assertEquals(READY, decide(NOW - 25 * HOUR, NOW - 15 * MINUTE));
        assertEquals(READY, RefreshSchedule.decide(due, OK, NOW));
        // Times more than 48 h ahead are taken as a broken clock, not as a rollback.
        assertEquals(READY, decide(NOW + 49 * HOUR, NOW + 49 * HOUR));
    }

    @Test public void oneTicketInFlightUntilCompletedOrStale() {
        final Map<String, State> saved = new HashMap<>();
        saved.put("es-1", new State(NOW - 25 * HOUR, 0));
        RefreshSchedule schedule = new RefreshSchedule(new RefreshSchedule.Store() {
            @Override public State read(String scope) { return saved.get(scope); }
            @Override public boolean save(String scope, State state) { saved.put(scope, state); return true; }
        });
        // A granted ticket is recorded at once: the stored attempt becomes NOW.
        Ticket first = schedule.begin("es-1", OK, NOW, 1_000);
        assertNotNull(first);
        assertEquals(NOW, saved.get("es-1").lastAttemptMs);
        // Twenty wall-clock minutes have passed, so decide alone would allow it. On the ticket
        // clock the first ticket is only 14 minutes old, so it still holds the slot.
        assertNull(schedule.begin("es-1", OK, NOW + 20 * MINUTE, 1_000 + 14 * MINUTE));
        // At 15 minutes on that clock the ticket is stale and is replaced by one with a higher
        // sequence.
        Ticket second = schedule.begin("es-1", OK, NOW + 20 * MINUTE, 1_000 + 15 * MINUTE);
        assertNotNull("a stale ticket is replaced", second);
        assertTrue(second.sequence > first.sequence);
        // Only the current ticket may complete; the replaced one is refused.
        assertFalse(schedule.complete(first, "es-1", true, NOW + 21 * MINUTE));
        assertTrue(schedule.complete(second, "es-1", true, NOW + 22 * MINUTE));
        assertEquals(NOW + 22 * MINUTE, saved.get("es-1").lastSuccessMs);
        assertNull("recent now", schedule.begin("es-1", OK, NOW + 23 * MINUTE, 1_000 + 40 * MINUTE));

        // The stored state is reset to due, so the checks that follow rest on cancel alone.
        saved.put("es-1", new State(NOW - 25 * HOUR, 0));
        Ticket third = schedule.begin("es-1", OK, NOW, 2_000);
        schedule.cancel(third);
        // After a cancel the slot is free, but the stored attempt holds the next one back.
        assertEquals(BACKOFF, RefreshSchedule.decide(saved.get("es-1"), OK, NOW + MINUTE));
        // Fifteen wall-clock minutes after the cancelled attempt the backoff is over.
        assertNotNull(schedule.begin("es-1", OK, NOW + 15 * MINUTE, 2_000 + MINUTE));
        assertFalse("a cancelled ticket", schedule.complete(third, "es-1", true, NOW + 16 * MINUTE));
    }
}
