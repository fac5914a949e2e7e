/*
 * Stand-in for the Kotlin standard library's Intrinsics.areEqual: equality that accepts nulls.
 */
package unnamed;

public final class Check {
    private Check() {}

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
