/*
 * liveError reads the error code of a playback exception. It either leaves the player through
 * Player4KActivity.finishWithAction with "error", or hands the error to state.fail. Any code not
 * listed always goes to state.fail.
 */
package unnamed;

import android.util.Log;

import androidx.media3.common.PlaybackException;

import com.syrotec.app.Player4KActivity;

/** Decides whether a live playback error is retried or ends playback. */
public final class KaserFixPlayerErrors {
    private static final String TAG = "KaserPlayerErrors";

    private KaserFixPlayerErrors() {}

    public static void liveError(LiveState state, Player4KActivity activity, PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                // Decoder init and decoding failures go to state.fail while state.retries is below
                // 1. After that they fall through to the handling of the other listed codes.
                if (state.retries < 1) {
                    state.fail();
                    return;
                }
                // fall through
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                // The player is left only once: a source must be set and no recovery running, and
                // setting left sends later errors to state.fail instead.
                if (state.source != null && !state.recovering && !state.left) {
                    Log.w(TAG, "non-recoverable live error " + error.getErrorCodeName()
                            + "; leaving player");
                    state.left = true;
                    Player4KActivity.finishWithAction(activity, "error");
                } else {
                    state.fail();
                }
                return;
            default:
                state.fail();
                return;
        }
    }
}
