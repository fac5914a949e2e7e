/*
 * Runnables the player keeps ready: 0 hides the title, 1 runs 2 s after a live start and prepares
 * the player again if it fell idle before playback began (prepare and play, as after a seek).
 */
package unnamed;

import android.view.View;

import androidx.media3.common.Player;

import com.raldetor.fix.player.PlayerFix;
import com.syrotec.app.Player4KActivity;

public final class ScheduledAction implements Runnable {
    private final Player4KActivity activity;
    private final int id;

    public ScheduledAction(Player4KActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        Player4KActivity a = activity;
        if (id == 0) {
            if (a.titleView != null) a.titleView.setVisibility(View.GONE);
            return;
        }
        if (!a.isFinishing() && a.player != null && a.player.getPlaybackState() == Player.STATE_IDLE) {
            PlayerFix.playAfterSeek(a.player);
        }
    }
}
