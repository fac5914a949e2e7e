/*
 * Stand-in for the Kotlin standard library's collectionSizeOrDefault: a collection's size, or 10
 * for any other Iterable.
 */
package unnamed;

import java.util.Collection;

public final class CollectionOps {
    private CollectionOps() {}

    public static int collectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
