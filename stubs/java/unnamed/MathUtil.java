/*
 * Stand-in for the Kotlin standard library's Float.roundToInt: rounds half up, throws on NaN.
 */
package unnamed;

public final class MathUtil {
    private MathUtil() {}

    public static int roundToInt(float value) {
        if (Float.isNaN(value)) throw new IllegalArgumentException("Cannot round NaN value.");
        return Math.round(value);
    }
}
