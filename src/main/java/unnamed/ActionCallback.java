/*
 * The player's small callbacks, told apart by id. Top-bar buttons: 0 opens the dub panel, 1 the
 * channel list, 2 leaves for the category list, 3 steps the resize mode through resizeModes, 4
 * goes back. Dub panel buttons: 5 saves the shown delay, 6 drops the dub and returns to the
 * original audio, 7 closes the panel. 8 builds the lazy AudioFocusHelper, 10 and 11 are the
 * Scheduler's callbacks, and 12 is the zap controller's reconnect, which reloads the selected
 * channel.
 */
package unnamed;

import android.view.View;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.raldetor.fix.player.PlayerFix;
import com.syrotec.app.Player4KActivity;
import com.veltavia.syrotec.NativeLiveWindow;

import kotlin.jvm.functions.Function0;

public final class ActionCallback implements Function0 {
    private final Player4KActivity activity;
    private final int id;

    public ActionCallback(Player4KActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public Object invoke() {
        Player4KActivity a = activity;
        switch (id) {
            case 0:
                a.showDubPanel();
                return null;
            case 1:
                a.showChannelList();
                return null;
            case 2:
                Player4KActivity.finishWithAction(a, "categories");
                return null;
            case 3:
                // Fit, zoom, fill, then fit again.
                a.resizeIndex = (a.resizeIndex + 1) % a.resizeModes.length;
                a.playerView.setResizeMode(a.resizeModes[a.resizeIndex]);
                return null;
            case 4:
                Player4KActivity.finishWithAction(a, "back");
                return null;
            case 5:
                a.defaultDelay = a.delaySeconds;
                a.updateDelayLabel();
                return null;
            case 6:
                originalAudio(a);
                return null;
            case 7:
                a.dubPanel.setVisibility(View.GONE);
                return null;
            case 8:
                return new AudioFocusHelper(a, a.player);
            case 12:
                if (!a.isFinishing() && a.player != null) {
                    int index = a.selection.index;
                    a.extractors.setTsExtractorFlags(a.computeTsFlags(index));
                    NativeLiveWindow.seek(a.player, index, C.TIME_UNSET);
                    PlayerFix.playAfterSeek(a.player);
                }
                return null;
            default:
                // 10 and 11: the Scheduler only holds them; nothing in the player starts it.
                return null;
        }
    }

    /**
     * Releases the dub player, resumes the video if a delay was holding it, restores the main
     * audio and redraws the panel with no dub row selected.
     */
    private static void originalAudio(Player4KActivity a) {
        ExoPlayer spare = a.spareExoPlayer;
        a.spareExoPlayer = null;
        a.selectedDubIndex = -1;
        if (a.mainHandler.hasMessages(0, Player4KActivity.spareTokenB)) a.player.play();
        a.mainHandler.removeCallbacksAndMessages(Player4KActivity.spareTokenA);
        a.mainHandler.removeCallbacksAndMessages(Player4KActivity.spareTokenB);
        if (spare != null) spare.release();
        a.player.setVolume(1f);
        a.showDubPanel();
    }
}
