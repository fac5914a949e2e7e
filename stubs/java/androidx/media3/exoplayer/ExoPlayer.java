/*
 * Stand-in for media3's ExoPlayer (androidx.media3:media3-exoplayer, not served here). It renders
 * nothing. It keeps its playlist, current index and position (where it started or was sought to;
 * nothing plays on), play-when-ready flag, volume and playback state, and calls its listeners on
 * the main looper. Once prepared, every load of an item (prepare, a seek, a new playlist) fetches
 * the item's first bytes off the main thread through the media source factory: a recognised
 * container makes it READY; an HTTP error status, an I/O failure or
 * unknown bytes make it IDLE and reach onPlayerError with the matching PlaybackException code.
 * A load overtaken by a later one, a stop or a release is dropped.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {}

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(mediaSourceFactory);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DefaultMediaSourceFactory source;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private List<MediaItem> items = Collections.emptyList();
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();
    private int index;
    private int state = STATE_IDLE;
    /** Counts loads; a probe result is applied only while its number is still the latest. */
    private int loads;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean released;
    private float volume = 1f;
    private long position;

    private ExoPlayer(DefaultMediaSourceFactory source) {
        this.source = source;
    }

    @Override public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) {}

    public void setPauseAtEndOfMediaItems(boolean pause) {}

    public void setVideoChangeFrameRateStrategy(int strategy) {}

    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}

    public void setHandleAudioBecomingNoisy(boolean handle) {}

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    @Override
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        items = new ArrayList<>(mediaItems);
        index = startIndex;
        position = startPositionMs == C.TIME_UNSET ? 0 : startPositionMs;
        transition(MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        load();
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItems(Collections.singletonList(mediaItem), 0, -9223372036854775807L);
    }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        setMediaItems(Collections.singletonList(mediaItem), 0, startPositionMs);
    }

    public void seekTo(long positionMs) {
        seekTo(index, positionMs);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        boolean moved = mediaItemIndex != index;
        index = mediaItemIndex;
        position = positionMs;
        if (moved) transition(MEDIA_ITEM_TRANSITION_REASON_SEEK);
        load();
    }

    @Override
    public void prepare() {
        if (prepared || released) return;
        prepared = true;
        load();
    }

    @Override public void play() { playWhenReady = true; }

    @Override public void pause() { playWhenReady = false; }

    @Override public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public int getPlaybackState() { return state; }

    @Override public int getPlaybackSuppressionReason() { return PLAYBACK_SUPPRESSION_REASON_NONE; }

    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    @Override public MediaItem getCurrentMediaItem() { return index >= 0 && index < items.size() ? items.get(index) : null; }

    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public void setVolume(float volume) { this.volume = volume; }

    public void setPlaybackSpeed(float speed) {}

    public long getCurrentPosition() { return position; }

    /** Nothing is decoded, so the duration stays unknown. */
    public long getDuration() { return C.TIME_UNSET; }

    public void setVideoSurfaceView(SurfaceView surfaceView) {}

    @Override public float getVolume() { return volume; }

    @Override
    public void stop() {
        prepared = false;
        loads++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        listeners.clear();
        stop();
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    private void transition(int reason) {
        MediaItem item = getCurrentMediaItem();
        if (item == null) return;
        for (Player.Listener listener : listeners) listener.onMediaItemTransition(item, reason);
    }

    private void load() {
        int load = ++loads;
        if (!prepared) return;
        MediaItem item = getCurrentMediaItem();
        if (item == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        Thread probe = new Thread(() -> {
            PlaybackException error = source.probe(item);
            main.post(() -> loaded(load, error));
        }, "ExoPlayer:Probe");
        probe.setDaemon(true);
        probe.start();
    }

    private void loaded(int load, PlaybackException error) {
        if (load != loads || !prepared) return;
        if (error == null) {
            setState(STATE_READY);
            return;
        }
        // A fatal error leaves the player idle until the next prepare, as in media3.
        prepared = false;
        setState(STATE_IDLE);
        for (Player.Listener listener : listeners) listener.onPlayerError(error);
    }

    private void setState(int next) {
        if (state == next) return;
        state = next;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(next);
    }
}
