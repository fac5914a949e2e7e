/*
 * Stand-in for the Flutter engine's MethodCall (obfuscated zh0): field a is the method name, b the
 * arguments; a(key) reads one named argument of a map.
 */
package unnamed;

import java.util.Map;

public final class zh0 {
    public final String a;
    public final Object b;

    public zh0(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    public Object a(String key) {
        if (b == null) return null;
        if (!(b instanceof Map)) throw new ClassCastException("arguments are not a map");
        return ((Map<?, ?>) b).get(key);
    }
}
