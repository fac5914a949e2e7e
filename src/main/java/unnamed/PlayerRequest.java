/*
 * What a caller hands to the player screen: the channels (URLs, names, logos, which ones play
 * here), the start index, the dubs (names, URLs, types), whether the session is live, the live
 * menu's folders (keys and names), the folder key and the source label.
 */
package unnamed;

import java.util.ArrayList;

public final class PlayerRequest {
    public final ArrayList channels;
    public final ArrayList channelNames;
    public final int index;
    public final boolean[] channelLocked;
    public final ArrayList dubNames;
    public final ArrayList dubKeys;
    public final boolean isLive;
    public final ArrayList dubTypes;
    public final ArrayList channelLabels;
    public final ArrayList keys;
    public final ArrayList values;
    public final String contextKey;
    public final String sourceLabel;

    public PlayerRequest(ArrayList channels, ArrayList channelNames, int index, boolean[] channelLocked,
                         ArrayList dubNames, ArrayList dubKeys, boolean isLive, ArrayList dubTypes,
                         ArrayList channelLabels, ArrayList keys, ArrayList values, String contextKey,
                         String sourceLabel) {
        this.channels = channels;
        this.channelNames = channelNames;
        this.index = index;
        this.channelLocked = channelLocked;
        this.dubNames = dubNames;
        this.dubKeys = dubKeys;
        this.isLive = isLive;
        this.dubTypes = dubTypes;
        this.channelLabels = channelLabels;
        this.keys = keys;
        this.values = values;
        this.contextKey = contextKey;
        this.sourceLabel = sourceLabel;
    }
}
