/*
 * A delay step button of the dub panel. It adds its amount to the shown delay and, while a dub
 * plays, shifts the two players by that amount: + delays the commentary, so the dub player is held
 * (paused) for the amount; - delays the video, so the main player is held instead. A hold that
 * starts while another hold of the same player is pending extends it.
 */
package unnamed;

import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayer;

import com.syrotec.app.Player4KActivity;

import kotlin.jvm.functions.Function0;

public final class DelayClickListener implements Function0 {
    /** Uptime at which the pending hold of the dub player, and of the main player, ends. */
    private static long dubUntil;
    private static long videoUntil;

    private final Player4KActivity activity;
    private final double amount;

    public DelayClickListener(Player4KActivity activity, double amount) {
        this.activity = activity;
        this.amount = amount;
    }

    @Override
    public Object invoke() {
        activity.delaySeconds += amount;
        activity.updateDelayLabel();
        hold(activity, amount);
        return null;
    }

    /**
     * Holds the dub player for a positive number of seconds and the main player for a negative
     * one. Does nothing without a dub or for zero. Example: +1 s and then +0.5 s within that second
     * resume the dub 1.5 s after the first press.
     */
    static void hold(Player4KActivity activity, double seconds) {
        boolean dub = seconds > 0;
        ExoPlayer held = dub ? activity.spareExoPlayer : activity.player;
        if (activity.spareExoPlayer == null || seconds == 0 || held == null) return;
        Object token = dub ? Player4KActivity.spareTokenA : Player4KActivity.spareTokenB;
        long now = SystemClock.uptimeMillis();
        long from = activity.mainHandler.hasMessages(0, token) ? (dub ? dubUntil : videoUntil) : now;
        long until = from + Math.round(Math.abs(seconds) * 1000);
        if (dub) dubUntil = until;
        else videoUntil = until;
        held.pause();
        activity.mainHandler.removeCallbacksAndMessages(token);
        activity.mainHandler.postAtTime(held::play, token, until);
    }
}
