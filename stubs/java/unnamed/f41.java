/*
 * Stand-in for the Kotlin standard library's String.endsWith(suffix, ignoreCase) (obfuscated
 * f41.p0).
 */
package unnamed;

public final class f41 {
    private f41() {}

    public static boolean p0(String text, String suffix, boolean ignoreCase) {
        if (!ignoreCase) return text.endsWith(suffix);
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
