/*
 * Decides when a catalog refresh may run and records its outcome, with no Android dependencies.
 * decide maps persisted success and attempt times plus foreground conditions to a Decision. begin
 * turns READY into the single in-flight Ticket after persisting the attempt time through Store,
 * and complete or cancel then retire that ticket. sane clamps far-future timestamps before every
 * decision and write. The instance methods are synchronized, so at most one ticket exists at a
 * time.
 */
package com.raldetor.refresh;

/** Android-free decision and commit contract for automatic catalog refreshes. */
public final class RefreshSchedule {
    public static final long INTERVAL_MS = 24L * 60L * 60L * 1000L;
    public static final long RETRY_MS = 15L * 60L * 1000L;
    /**
     * Serves both as the timeout for an in-flight ticket and as the backoff after an attempt.
     */
    public static final long MAX_ATTEMPT_MS = RETRY_MS;
    /** Tolerates modest clock error without ignoring a badly rolled-back clock. */
    public static final long FUTURE_TOLERANCE_MS = 48L * 60L * 60L * 1000L;

    public enum Decision {
        READY,
        FIRST_LOAD,
        RECENT,
        CLOCK_ROLLBACK,
        BACKOFF,
        BACKGROUND,
        UNSAFE_SCREEN,
        PLAYING,
        OFFLINE,
        BUSY
    }

    /**
     * Negative times are stored as 0, and 0 means never.
     */
    public static final class State {
        public final long lastSuccessMs;
        public final long lastAttemptMs;
        public State(long lastSuccessMs, long lastAttemptMs) {
            this.lastSuccessMs = Math.max(0L, lastSuccessMs);
            this.lastAttemptMs = Math.max(0L, lastAttemptMs);
        }
    }

    public static final class Conditions {
        public final boolean foreground;
        public final boolean safeEntry;
        public final boolean playerActive;
        public final boolean networkReady;
        public final boolean loaderBusy;
        public Conditions(
                boolean foreground,
                boolean safeEntry,
                boolean playerActive,
                boolean networkReady,
                boolean loaderBusy
        ) {
            this.foreground = foreground;
            this.safeEntry = safeEntry;
            this.playerActive = playerActive;
            this.networkReady = networkReady;
            this.loaderBusy = loaderBusy;
        }
    }

    /**
     * complete and cancel compare tickets by reference. The sequence increases with every issued
     * ticket.
     */
    public static final class Ticket {
        public final long sequence;
        public final String scope;
        public final long startedWallMs;
        public final long startedElapsedMs;

        private Ticket(long sequence, String scope, long startedWallMs, long startedElapsedMs) {
            this.sequence = sequence;
            this.scope = scope;
            this.startedWallMs = startedWallMs;
            this.startedElapsedMs = startedElapsedMs;
        }
    }

    public interface Store {
        State read(String scope);
        boolean save(String scope, State state);
    }

    private final Store store;
    private Ticket inFlight;
    private long nextSequence;

    /**
     * Example: now plus 49 hours becomes now minus 24 hours, so decide sees the refresh as due. A
     * value up to 48 hours ahead is returned unchanged, and decide then reports CLOCK_ROLLBACK.
     */
    static long sane(long value, long now) {
        if (value <= 0L || now <= 0L || value - now <= FUTURE_TOLERANCE_MS) return value;
        // An implausibly future timestamp is clamped to one interval before now.
        return Math.max(1L, now - INTERVAL_MS);
    }

    static State sane(State state, long now) {
        long success = sane(state.lastSuccessMs, now);
        // A far-future attempt is discarded so it cannot block retries indefinitely.
        long attempt = state.lastAttemptMs > 0
                && now > 0
                && state.lastAttemptMs - now > FUTURE_TOLERANCE_MS
                ? 0L
                : state.lastAttemptMs;
        // Returns the same object when nothing was clamped.
        return success == state.lastSuccessMs && attempt == state.lastAttemptMs
                ? state
                : new State(success, attempt);
    }

    /**
     * Condition checks come before timing, so an offline device reports OFFLINE even when it has
     * never loaded. With no success recorded the result is FIRST_LOAD, never READY. Example:
     * success at T, an attempt at T+25h, now at T+25h10m: the success is not recent, but the
     * attempt was 10 minutes ago, which is under 15, so the result is BACKOFF; at T+25h15m it is
     * READY.
     */
    public static Decision decide(State persisted, Conditions conditions, long now) {
        State state = sane(persisted, now);
        if (!conditions.foreground) return Decision.BACKGROUND;
        if (conditions.playerActive) return Decision.PLAYING;
        if (!conditions.safeEntry) return Decision.UNSAFE_SCREEN;
        if (conditions.loaderBusy) return Decision.BUSY;
        if (!conditions.networkReady) return Decision.OFFLINE;
        if (state.lastSuccessMs == 0) return Decision.FIRST_LOAD;
        if (now < state.lastSuccessMs || now < state.lastAttemptMs) {
            return Decision.CLOCK_ROLLBACK;
        }
        if (now - state.lastSuccessMs < INTERVAL_MS) return Decision.RECENT;
        if (state.lastAttemptMs != 0 && now - state.lastAttemptMs < MAX_ATTEMPT_MS) {
            return Decision.BACKOFF;
        }
        return Decision.READY;
    }

    public RefreshSchedule(Store store) {
        if (store == null) throw new IllegalArgumentException("store");
        this.store = store;
    }

    public synchronized Ticket begin(
            String scope,
            Conditions conditions,
            long wallNow,
            long elapsedNow
    ) {
        if (scope == null || scope.isEmpty() || wallNow <= 0 || elapsedNow < 0) return null;
        Ticket current = inFlight;
        if (current != null) {
            // Staleness uses elapsed time, so wall-clock changes do not affect it. An elapsedNow
            // earlier than the ticket's start keeps the old ticket and refuses a new one.
            if (elapsedNow >= current.startedElapsedMs
                    && elapsedNow - current.startedElapsedMs >= MAX_ATTEMPT_MS) {
                // A stale in-flight ticket is superseded so refreshes cannot stall forever.
                inFlight = null;
            } else {
                return null;
            }
        }
        State state = store.read(scope);
        if (state == null || decide(state, conditions, wallNow) != Decision.READY) return null;
        State sane = sane(state, wallNow);
        // The attempt time is persisted before a ticket is issued. If the save fails, no ticket is
        // created.
        if (!store.save(scope, new State(sane.lastSuccessMs, wallNow))) return null;
        inFlight = new Ticket(++nextSequence, scope, wallNow, elapsedNow);
        return inFlight;
    }

    public synchronized boolean complete(
            Ticket ticket,
            String committedScope,
            boolean successful,
            long completedWallMs
    ) {
        // The in-flight slot is cleared even for a failed or mismatched completion. The stored
        // attempt time stays, so BACKOFF then applies.
        if (ticket == null || ticket != inFlight) return false;
        inFlight = null;
        if (!successful || !ticket.scope.equals(committedScope)
                || completedWallMs < ticket.startedWallMs) return false;
        State state = store.read(ticket.scope);
        if (state == null) return false;
        State sane = sane(state, completedWallMs);
        return store.save(
                ticket.scope,
                new State(Math.max(sane.lastSuccessMs, completedWallMs), sane.lastAttemptMs)
        );
    }

    public synchronized void cancel(Ticket ticket) {
        // A ticket that is not the in-flight one is ignored.
        if (ticket == inFlight) inFlight = null;
    }
}
