/*
 * Shows the player's top bar while the PlayerView controller is shown, and hides it with the
 * controller. The first top-bar button takes focus when the bar appears, so a remote reaches the
 * five buttons.
 */
package unnamed;

import android.view.View;

import androidx.media3.ui.PlayerView;

import com.syrotec.app.Player4KActivity;

public final class ControllerVisibilityListener implements PlayerView.ControllerVisibilityListener {
    private final int id;
    private final Player4KActivity activity;

    public ControllerVisibilityListener(int id, Player4KActivity activity) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        boolean shown = visibility == View.VISIBLE;
        activity.topBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown && activity.topBar.getChildCount() > 0) {
            activity.topBar.getChildAt(0).requestFocus();
        }
    }
}
