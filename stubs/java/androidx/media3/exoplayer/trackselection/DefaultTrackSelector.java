/*
 * Stand-in for media3's DefaultTrackSelector (androidx.media3:media3-exoplayer, not served here):
 * the stand-in player has no tracks to select, so it only takes its place in the builder.
 */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(Context context) {}
}
