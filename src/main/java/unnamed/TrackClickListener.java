/*
 * A tab of the dub panel: shows only the dubs of its type (bein, alwan or m3u).
 */
package unnamed;

import com.syrotec.app.Player4KActivity;

public final class TrackClickListener implements ClickHandler {
    private final Player4KActivity activity;
    private final String tab;

    public TrackClickListener(Player4KActivity activity, String tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public Object handle() {
        activity.selectedDubTab = tab;
        activity.showDubPanel();
        return null;
    }
}
