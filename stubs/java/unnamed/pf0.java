/*
 * Stand-in for the Kotlin standard library's mapOf(vararg pairs) (obfuscated pf0.V): a map from
 * each pair's first to its second, in the pairs' order; a later pair replaces an earlier one with
 * the same key.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class pf0 {
    private pf0() {}

    @SuppressWarnings("unchecked")
    public static <K, T> Map<K, T> V(MapEntry[] pairs) {
        Map<K, T> map = new LinkedHashMap<>();
        for (MapEntry pair : pairs) map.put((K) pair.first, (T) pair.second);
        return map;
    }
}
