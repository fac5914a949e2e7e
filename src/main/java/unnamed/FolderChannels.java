/*
 * The callback the live overlay hands to LiveCatalog.channels when a folder is opened: invoke gets
 * the folder's channels as MapEntry (name, logo) pairs and shows them as the overlay's channel
 * rows, unless the menu has moved on to another folder meanwhile.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class FolderChannels {
    private final LiveOverlay overlay;
    private final String key;

    public FolderChannels(LiveOverlay overlay, String key) {
        this.overlay = overlay;
        this.key = key;
    }

    public Object invoke(Object channels) {
        ArrayList<ChannelItem> rows = new ArrayList<>();
        for (Object channel : (List) channels) {
            MapEntry pair = (MapEntry) channel;
            rows.add(new ChannelItem(String.valueOf(pair.first), String.valueOf(pair.second)));
        }
        overlay.showFolder(key, rows);
        return null;
    }
}
