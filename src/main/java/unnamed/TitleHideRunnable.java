/*
 * Hides the player's title line; posted 3.5 s after the title is shown.
 */
package unnamed;

import android.view.View;

import com.syrotec.app.Player4KActivity;

public final class TitleHideRunnable implements Runnable {
    private final Player4KActivity activity;
    private final int id;

    public TitleHideRunnable(Player4KActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        activity.titleView.setVisibility(View.GONE);
    }
}
