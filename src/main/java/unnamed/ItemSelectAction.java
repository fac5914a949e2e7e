/*
 * A row of one of the player's lists. Kind 0, a channel row, hides the channel list and plays that
 * channel. Kind 1, a dub row, plays that dub's URL on the audio-only player (made on first use),
 * mutes the main player's own audio, applies the current delay and redraws the dub panel.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.syrotec.app.Player4KActivity;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ItemSelectAction implements Function0 {
    private final Player4KActivity activity;
    private final int position;
    private final int kind;

    public ItemSelectAction(Player4KActivity activity, int position, int kind) {
        this.activity = activity;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        Player4KActivity a = activity;
        if (kind == 0) {
            a.listPanel.setVisibility(View.GONE);
            a.playChannel(position);
            return null;
        }
        String url = (String) CollectionsKt.getOrNull(a.dubKeys, position);
        if (url == null) return null;
        a.selectedDubIndex = position;
        ExoPlayer spare = a.spareExoPlayer;
        if (spare == null) {
            spare = a.spareExoPlayer = a.createExoPlayer(true);
        }
        // A hold still pending belongs to the previous dub.
        a.mainHandler.removeCallbacksAndMessages(Player4KActivity.spareTokenA);
        spare.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(url)).build());
        spare.prepare();
        spare.play();
        a.player.setVolume(0f);
        DelayClickListener.hold(a, a.delaySeconds);
        a.showDubPanel();
        return null;
    }
}
