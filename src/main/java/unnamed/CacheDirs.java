/*
 * Names the method channel of one inline video view: the given prefix followed by the view id,
 * so view 3 with "syrotec/exo_" talks on "syrotec/exo_3".
 */
package unnamed;

public final class CacheDirs {
    private CacheDirs() {}

    public static String forId(int id, String prefix) {
        return prefix + id;
    }
}
