/*
 * The channel the player has selected: index into a list of size channels. version counts every
 * move, and live tells whether the session is live.
 */
package unnamed;

public final class ChannelSelection {
    public final int size;
    public int index;
    public long version;
    public final boolean live;

    public ChannelSelection(int size, int index, boolean live) {
        this.size = size;
        this.index = index;
        this.live = live;
    }
}
