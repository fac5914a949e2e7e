/*
 * Stand-in for the Kotlin standard library's Array.asList: a fixed-size list view of an array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayOps {
    private ArrayOps() {}

    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
