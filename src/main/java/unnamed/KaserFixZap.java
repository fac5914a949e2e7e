/*
 * Keeps one pending zap in static fields (owner, selection, list, target, presses) that zap, fire
 * and clear share. A message tagged TOKEN on the activity's mainHandler runs fire DELAY_MS after
 * the latest press. zap either switches at once, or reposts that message and previews the pending
 * channel. fire takes and clears the state, then plays only if the activity, its selection and its
 * channel list are still the same objects. onDirectZap drops any pending state that belongs to the
 * given activity.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.syrotec.app.Player4KActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Debounces repeated channel-zap keys so that a burst settles on the final channel.
 * A single press still switches immediately.
 */
public final class KaserFixZap {
    private static final String TAG = "KaserZap";
    private static final long DELAY_MS = 350L;
    private static final long BURST_MS = 700L;
    private static final Object TOKEN = new Object();
    private static final Runnable FIRE = new Runnable() {
        @Override
        public void run() { fire(); }
    };

    private static WeakReference<Player4KActivity> owner =
            new WeakReference<Player4KActivity>(null);
    private static ChannelSelection selection;
    private static ArrayList list;
    private static int target = -1;
    private static int presses;
    private static long lastFireAt;

    private KaserFixZap() {}

    /**
     * Whether direction means forward is decided by comparing it with (selected + 1) mod count.
     * Example: with 10 channels and selected 9, direction 0 steps forward and direction 8 steps
     * back. If the selection, the channels or the handler is missing, it plays direction directly.
     */
    public static void zap(Player4KActivity activity, int direction) {
        try {
            ChannelSelection current = (ChannelSelection) activity.kaserSelection();
            ArrayList channels = activity.channels;
            if (current == null || channels == null || channels.isEmpty()
                    || activity.mainHandler == null) {
                activity.playChannel(direction);
                return;
            }

            int count = channels.size();
            int base = current.index;
            // Continuing requires the same activity, selection object and list instance, and a
            // target still in range. Otherwise the step starts from the selected channel and
            // presses restarts at 1.
            boolean continuing = owner.get() == activity && selection == current
                    && list == channels && target >= 0 && target < count;
            int source = continuing ? target : base;
            int next = mod(source + (direction == mod(base + 1, count) ? 1 : -1), count);
            if (!continuing) presses = 0;
            presses++;
            owner = new WeakReference<Player4KActivity>(activity);
            selection = current;
            list = channels;
            target = next;

            activity.mainHandler.removeCallbacksAndMessages(TOKEN);
            long now = SystemClock.uptimeMillis();
            // Example: a first press at t=1000, when the last fire was at 0, switches immediately.
            // A fresh press at 1200 is within BURST_MS, so it is posted for 1550. A further press
            // at 1300 continues the burst and moves the fire to 1650.
            if (!continuing && now - lastFireAt > BURST_MS) {
                lastFireAt = now;
                Log.i(TAG, "key: switch now");
                fire();
                return;
            }
            // Removing TOKEN messages just above keeps at most one pending fire.
            activity.mainHandler.postAtTime(FIRE, TOKEN, now + DELAY_MS);
            Log.i(TAG, "key: burst x" + presses);
            preview(activity, current, next);
        } catch (Throwable t) {
            Log.w(TAG, "debounce unavailable: " + t.getClass().getSimpleName());
            clear(activity);
            activity.playChannel(direction);
        }
    }

    public static void onDirectZap(Player4KActivity activity) {
        if (owner.get() == activity) clear(activity);
    }

    /**
     * Copies the state and clears it before acting, so the fields are empty whichever branch
     * follows. lastFireAt is updated even when nothing plays.
     */
    private static void fire() {
        Player4KActivity activity = owner.get();
        ChannelSelection current = selection;
        ArrayList channels = list;
        int channel = target;
        int burst = presses;
        clear(activity);
        lastFireAt = SystemClock.uptimeMillis();

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.kaserSelection() != current || activity.channels != channels
                || current == null || channels == null || channel < 0 || channel >= channels.size()) {
            refresh(activity);
            return;
        }
        // Only a burst can end here on the current channel. A single delayed press always targets
        // a neighbouring channel.
        if (burst > 1 && channel == current.index) {
            // A burst that ends on the current channel only refreshes the overlay.
            refresh(activity);
            return;
        }
        activity.playChannel(channel);
    }

    /**
     * Swaps the selection only for the overlay update. The finally block puts the real value back
     * even if updateInfoOverlay throws.
     */
    private static void preview(Player4KActivity activity, ChannelSelection current, int channel) {
        if (activity.kaserMenu() == null) return;
        // Temporarily show the pending channel in the overlay.
        int previous = current.index;
        current.index = channel;
        try {
            activity.updateInfoOverlay();
        } finally {
            current.index = previous;
        }
    }

    private static void refresh(Player4KActivity activity) {
        if (activity.kaserMenu() != null) {
            try { activity.updateInfoOverlay(); } catch (RuntimeException ignored) {}
        }
    }

    private static void clear(Player4KActivity activity) {
        if (activity != null && activity.mainHandler != null) {
            activity.mainHandler.removeCallbacksAndMessages(TOKEN);
        }
        owner = new WeakReference<Player4KActivity>(null);
        selection = null;
        list = null;
        target = -1;
        presses = 0;
    }

    /**
     * Java's % keeps the sign of the dividend, so -1 with count 10 gives -1 + 10 = 9. count must
     * be non-zero, which zap ensures by handling an empty list before this is reached.
     */
    private static int mod(int value, int count) {
        value %= count;
        return value < 0 ? value + count : value;
    }
}
