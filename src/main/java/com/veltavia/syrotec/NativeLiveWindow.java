/*
 * Loads the player's channel list into a media3 player. catalog makes one media item per channel
 * URL, titled with the channel's name; setItems loads such a list and starts at an index; seek
 * moves to another index; detach stops the player before it is released (null is ignored).
 * The start position -9223372036854775807 (C.TIME_UNSET) means the item's default position.
 */
package com.veltavia.syrotec;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

public final class NativeLiveWindow {
    private NativeLiveWindow() {}

    /** A missing name leaves the item untitled; for example 3 URLs with 2 names title only 2. */
    public static List catalog(List urls, List names) {
        ArrayList<MediaItem> items = new ArrayList<>(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            Object name = i < names.size() ? names.get(i) : null;
            items.add(new MediaItem.Builder()
                    .setUri(Uri.parse(String.valueOf(urls.get(i))))
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle((CharSequence) name).build())
                    .build());
        }
        return items;
    }

    public static void setItems(Player player, List items, int index, long positionMs) {
        player.setMediaItems((List<MediaItem>) items, index, positionMs);
    }

    public static void seek(Player player, int index, long positionMs) {
        player.seekTo(index, positionMs);
    }

    public static void detach(ExoPlayer player) {
        if (player != null) player.stop();
    }
}
