/*
 * Holds audio focus for one player: asks for it when made, pauses the player when focus is lost
 * and resumes it when focus comes back; release gives focus up.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

import androidx.media3.exoplayer.ExoPlayer;

public final class AudioFocusHelper {
    private final AudioManager audio;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, ExoPlayer player) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        listener = change -> {
            if (player == null) return;
            if (change == AudioManager.AUDIOFOCUS_GAIN) player.play();
            else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) player.pause();
        };
        if (audio != null) audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void release() {
        if (audio != null) audio.abandonAudioFocus(listener);
    }
}
