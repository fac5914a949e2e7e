/*
 * Stand-in for the Kotlin standard library's Pair as the app's hooks read it: two values, public as
 * first and second, which they reach by reflection (the library's own Pair keeps them private).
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
