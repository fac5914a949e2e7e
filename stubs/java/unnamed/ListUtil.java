/*
 * Stand-in for the Kotlin standard library's listOf(element): a read-only list of one element.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListUtil {
    private ListUtil() {}

    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
