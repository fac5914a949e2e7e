/*
 * Stand-in for the Kotlin standard library's coerceIn on floats (obfuscated ia1.j): the value
 * limited to the range min..max.
 */
package unnamed;

public final class ia1 {
    private ia1() {}

    public static float j(float value, float min, float max) {
        if (min > max) throw new IllegalArgumentException("empty range " + min + ".." + max);
        return value < min ? min : value > max ? max : value;
    }
}
