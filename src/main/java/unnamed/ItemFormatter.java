/*
 * Formats the number column of the live overlay's channel rows: position 0 shows as "1".
 */
package unnamed;

public final class ItemFormatter {
    private final int id;

    public ItemFormatter(int id) {
        this.id = id;
    }

    public String format(int position) {
        return String.valueOf(position + 1);
    }
}
