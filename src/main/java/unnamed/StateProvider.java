/*
 * Yes/no questions about the player, told apart by id: 0 whether the live menu may open (the dub
 * panel is closed), 2 whether the main player is playing, 3 whether the screen is still alive.
 */
package unnamed;

import android.view.View;

import com.syrotec.app.Player4KActivity;

public final class StateProvider {
    private final Player4KActivity activity;
    private final int id;

    public StateProvider(Player4KActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    public boolean get() {
        Player4KActivity a = activity;
        switch (id) {
            case 0:
                return a.dubPanel == null || a.dubPanel.getVisibility() != View.VISIBLE;
            case 2:
                return a.player != null && a.player.isPlaying();
            default:
                return !a.isFinishing() && !a.isDestroyed();
        }
    }
}
