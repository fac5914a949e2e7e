/*
 * The start watchdog, posted 12 s after a channel starts (id 2). If that channel is still the
 * selected one and has not become ready, though the player is meant to play, it is loaded once
 * more with MPEG-TS access-unit detection forced on: the index joins unsupportedSet, so
 * computeTsFlags gives it flag 8 from now on. A channel already in the set is not retried again.
 */
package unnamed;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.raldetor.fix.player.PlayerFix;
import com.syrotec.app.Player4KActivity;
import com.veltavia.syrotec.NativeLiveWindow;

public final class SeekRunnable implements Runnable {
    private static final String TAG = "KaserPlayer";

    private final int index;
    private final int id;
    private final Object owner;

    public SeekRunnable(int index, int id, Object owner) {
        this.index = index;
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void run() {
        Player4KActivity activity = (Player4KActivity) owner;
        ExoPlayer player = activity.player;
        ChannelSelection selection = activity.selection;
        if (activity.isFinishing() || player == null || selection == null || selection.index != index
                || player.getPlaybackState() == Player.STATE_READY || PlayerFix.stallPaused(player)) {
            return;
        }
        if (!activity.unsupportedSet.add(index)) return;
        Log.w(TAG, "channel " + index + " not ready after 12 s; retrying with access-unit detection");
        activity.extractors.setTsExtractorFlags(activity.computeTsFlags(index));
        NativeLiveWindow.seek(player, index, C.TIME_UNSET);
        PlayerFix.playAfterSeek(player);
    }
}
