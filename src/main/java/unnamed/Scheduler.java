/*
 * Holds a running-state question and two callbacks for the player. The player only cancels it in
 * onDestroy, which drops them.
 */
package unnamed;

public final class Scheduler {
    private StateProvider running;
    private ClickHandler tick;
    private ClickHandler stop;

    public Scheduler(StateProvider running, ClickHandler tick, ClickHandler stop) {
        this.running = running;
        this.tick = tick;
        this.stop = stop;
    }

    public void cancel() {
        running = null;
        tick = null;
        stop = null;
    }
}
