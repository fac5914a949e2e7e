/*
 * Takes a running-state question and two callbacks for the player. Nothing in the player starts
 * it, so it keeps none of them; the player only cancels it in onDestroy.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class Scheduler {
    public Scheduler(StateProvider running, Function0 tick, Function0 stop) {
    }

    public void cancel() {
    }
}
