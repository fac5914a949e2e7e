/*
 * Stand-in for the Kotlin standard library's List.getOrNull (index first, as compiled) and
 * List.first, which throws on an empty list.
 */
package unnamed;

import java.util.List;
import java.util.NoSuchElementException;

public final class ListOps {
    private ListOps() {}

    public static Object getOrNull(int index, List list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static Object first(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }
}
