/*
 * Small helpers around a Media3 player: resuming after a seek, telling a pause from a suppressed
 * stall, audio setup with timing logs, null-to-empty text and a clock string.
 */
package com.raldetor.fix.player;

import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerFix {

    private PlayerFix() {}

    public static void playAfterSeek(Player p) {
        // An idle player must be prepared before play can start it.
        if (p.getPlaybackState() == Player.STATE_IDLE) p.prepare();
        p.play();
    }

    public static boolean stallPaused(Player p) {
        // True when the player is not meant to play or playback is suppressed.
        return !p.getPlayWhenReady() || p.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    public static void configureMainAudio(ExoPlayer p) {
        try {
            // Passing true hands audio focus to the player; becoming-noisy handling pauses when
            // audio output is unplugged.
            p.setAudioAttributes(AudioAttributes.DEFAULT, true);
            p.setHandleAudioBecomingNoisy(true);
        } catch (RuntimeException e) {
            android.util.Log.w("KaserPlayerFix", "audio attributes not applied: " + e.getClass().getSimpleName());
        }
        try {
            p.addListener(new Player.Listener() {
                private long bufferingAt;
                @Override public void onPlaybackStateChanged(int s) {
                    long now = SystemClock.uptimeMillis();
                    if (s == Player.STATE_BUFFERING) bufferingAt = now;
                    android.util.Log.i("KaserZap", "state=" + s
                            + (s == Player.STATE_READY && bufferingAt > 0 ? " buffered_ms=" + (now - bufferingAt) : ""));
                }
                @Override public void onRenderedFirstFrame() {
                    android.util.Log.i("KaserZap", "first frame");
                }
            });
        } catch (RuntimeException e) {
            android.util.Log.w("KaserPlayerFix", "timing listener not added");
        }
    }

    public static String nz(String s) {
        return s == null ? "" : s;
    }

    private static java.text.SimpleDateFormat clock;

    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is built lazily and used under
     * the class lock. The zone is reset on each call so it follows changes to the default.
     */
    public static synchronized String clockText() {
        if (clock == null) {
            clock = new java.text.SimpleDateFormat("h:mm a", new java.util.Locale("ar"));
        }
        clock.setTimeZone(java.util.TimeZone.getDefault());
        return clock.format(new java.util.Date());
    }
}
