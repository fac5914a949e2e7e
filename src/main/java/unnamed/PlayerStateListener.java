/*
 * The main player's listener. An item change (a zap, or the player moving on by itself) brings
 * selection to the player's item and shows the title or info bar. Ready playback clears the zap
 * controller's retry count. An error goes to KaserFixPlayerErrors in a live session and ends any
 * other session with "error".
 */
package unnamed;

import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.syrotec.app.Player4KActivity;

public final class PlayerStateListener implements Player.Listener {
    private static final String TAG = "KaserPlayer";

    private final Player4KActivity activity;

    public PlayerStateListener(Player4KActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        ChannelSelection selection = activity.selection;
        int index = activity.player.getCurrentMediaItemIndex();
        if (selection != null && index != selection.index && index >= 0 && index < selection.size) {
            selection.index = index;
            selection.version += 1L;
        }
        activity.updateInfoOverlay();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        LiveState controller = activity.zapController;
        if (playbackState == Player.STATE_READY && controller != null) {
            controller.retries = 0;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.w(TAG, "playback error " + error.getErrorCodeName());
        if (activity.isLive) {
            KaserFixPlayerErrors.liveError(activity.getZapController(), activity, error);
        } else {
            Player4KActivity.finishWithAction(activity, "error");
        }
    }
}
