/*
 * A tab of the dub panel: shows only the dubs of its type (bein, alwan or m3u).
 */
package unnamed;

import com.syrotec.app.Player4KActivity;

import kotlin.jvm.functions.Function0;

public final class TrackClickListener implements Function0 {
    private final Player4KActivity activity;
    private final String tab;

    public TrackClickListener(Player4KActivity activity, String tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public Object invoke() {
        activity.selectedDubTab = tab;
        activity.showDubPanel();
        return null;
    }
}
