/*
 * Takes a running-state question and two callbacks for the player. Nothing in the player starts
 * it, so it keeps none of them; the player only cancels it in onDestroy.
 */
package unnamed;

public final class Scheduler {
    public Scheduler(StateProvider running, ClickHandler tick, ClickHandler stop) {
    }

    public void cancel() {
    }
}
