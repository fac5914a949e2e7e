/*
 * Stand-in for media3's PlayerView (androidx.media3:media3-ui, not served here): a FrameLayout that
 * renders nothing. It keeps its player and resize mode, and models the playback controller's
 * visibility: showController (or a tap) shows it when the controller is in use and a player is
 * set, it hides after the show timeout or on hideController, and each change is reported to the
 * ControllerVisibilityListener.
 */
package androidx.media3.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::hideController;
    private Player player;
    private ControllerVisibilityListener visibilityListener;
    private boolean useController = true;
    private boolean controllerVisible;
    private int showTimeoutMs = 5000;
    private int resizeMode;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public void setKeepContentOnPlayerReset(boolean keep) {}

    public void setShutterBackgroundColor(int color) {}

    public void setControllerShowTimeoutMs(int timeoutMs) { showTimeoutMs = timeoutMs; }

    public void setControllerAutoShow(boolean autoShow) {}

    public void setShowNextButton(boolean show) {}

    public void setShowPreviousButton(boolean show) {}

    public void setShowFastForwardButton(boolean show) {}

    public void setShowRewindButton(boolean show) {}

    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }

    public int getResizeMode() { return resizeMode; }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) { visibilityListener = listener; }

    public boolean isControllerFullyVisible() { return controllerVisible; }

    public void showController() {
        if (!useController || player == null) return;
        main.removeCallbacks(timeout);
        if (showTimeoutMs > 0) main.postDelayed(timeout, showTimeoutMs);
        if (controllerVisible) return;
        controllerVisible = true;
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(View.VISIBLE);
    }

    public void hideController() {
        main.removeCallbacks(timeout);
        if (!controllerVisible) return;
        controllerVisible = false;
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useController || player == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controllerVisible) hideController();
            else showController();
        }
        return true;
    }
}
