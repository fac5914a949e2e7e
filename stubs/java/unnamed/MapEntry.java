/*
 * Stand-in for the Kotlin standard library's Pair: two values, public as first and second.
 */
package unnamed;

public final class MapEntry {
    public final Object first;
    public final Object second;

    public MapEntry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
