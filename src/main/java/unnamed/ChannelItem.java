/*
 * A row of the live overlay's channel list: the channel's name and its label (a logo URL, or "").
 */
package unnamed;

public final class ChannelItem {
    public final String name;
    public final String label;

    public ChannelItem(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
