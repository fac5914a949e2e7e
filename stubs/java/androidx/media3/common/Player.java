/*
 * Stand-in for media3's Player interface (androidx.media3:media3-common, not served here): the
 * playback states, the listener callbacks and the calls the app makes on a player. ExoPlayer is
 * its one implementation.
 */
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    /** Called on the main looper; every callback does nothing unless overridden. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onRenderedFirstFrame() {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);

    void setMediaItem(MediaItem mediaItem);

    void seekTo(int mediaItemIndex, long positionMs);

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    int getPlaybackSuppressionReason();

    boolean isPlaying();

    MediaItem getCurrentMediaItem();

    int getCurrentMediaItemIndex();

    void setVolume(float volume);

    float getVolume();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void stop();

    void release();
}
