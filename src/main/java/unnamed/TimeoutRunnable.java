/*
 * Hides the live overlay's info bar; posted 4 s after the bar is shown while the menu is closed.
 */
package unnamed;

import android.view.View;

public final class TimeoutRunnable implements Runnable {
    private final LiveOverlay overlay;
    private final int id;

    public TimeoutRunnable(LiveOverlay overlay, int id) {
        this.overlay = overlay;
        this.id = id;
    }

    @Override
    public void run() {
        overlay.infoPanel.setVisibility(View.GONE);
    }
}
