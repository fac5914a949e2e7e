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
            case 4001:
            case 4003:
                // 4001 and 4003 go to state.fail while state.retries is below 1. After that they
                // fall through to the handling of the other listed codes.
                if (state.retries < 1) {
                    state.fail();
                    return;
                }
                // fall through
            case 3003:
            case 3004:
            case 4002:
            case 4004:
            case 4005:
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
