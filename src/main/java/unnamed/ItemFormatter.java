/*
 * Formats the number column of the live overlay's channel rows: position 0 shows as "1".
 */
package unnamed;

public final class ItemFormatter {
    public ItemFormatter(int id) {
    }

    public String format(int position) {
        return String.valueOf(position + 1);
    }
}
