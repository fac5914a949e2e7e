/*
 * Values read from the player when needed, told apart by id: 0 the index of the playing channel
 * (an Integer), 2 the URL of the selected channel (a String, or null out of range).
 */
package unnamed;

import com.syrotec.app.Player4KActivity;

import kotlin.collections.CollectionsKt;

public final class ValueProvider {
    private final Player4KActivity activity;
    private final int id;

    public ValueProvider(Player4KActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    public Object get() {
        ChannelSelection selection = activity.selection;
        int index = selection != null ? selection.index : activity.currentIndex;
        return id == 0 ? (Object) index : CollectionsKt.getOrNull(activity.channels, index);
    }
}
