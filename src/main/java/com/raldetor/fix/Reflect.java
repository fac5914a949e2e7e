/*
 * Caches reflective lookups and compiled regexes in static maps, each guarded by locking on the
 * map itself. The field and method lookups check a per-class map first. On a miss they call the
 * Class lookup and record the result through store. A lookup that throws caches nothing, so a
 * repeated miss repeats the reflective search. Methods are keyed by a signature string built from
 * the name and parameter type names, so overloads get separate entries.
 */
package com.raldetor.fix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reflection and regex helpers that cache what they look up: resolved
 * fields and methods per class, and compiled patterns in a small LRU map.
 * {@link #replaceAll} and {@link #matches} stand in for the String methods
 * of the same name without compiling the pattern on every call.
 */
public final class Reflect {

    // Per-class caches keyed by member name or name+signature.
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();
    /**
     * Declared and public lookups use separate maps because getField and getDeclaredField can
     * resolve the same name differently.
     */
    private static final Map<Class<?>, Map<String, Field>> DECLARED_FIELDS = new HashMap<>();
    private static final Map<Class<?>, Map<String, Method>> METHODS = new HashMap<>();
    private static final Map<Class<?>, Map<String, Method>> DECLARED_METHODS = new HashMap<>();

    /**
     * The third argument selects access order, so each get refreshes an entry; after a put pushes
     * the size past 96, the least recently used pattern is evicted.
     */
    private static final Map<String, Pattern> PATTERNS =
            new LinkedHashMap<String, Pattern>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Pattern> eldest) {
                    return size() > 96;
                }
            };

    private Reflect() {}

    /**
     * Two threads missing at once may both do the reflective lookup; the later store simply
     * replaces the earlier entry.
     */
    private static <T> T cached(Map<Class<?>, Map<String, T>> store, Class<?> owner, String key) {
        synchronized (store) {
            Map<String, T> members = store.get(owner);
            return members == null ? null : members.get(key);
        }
    }

    private static <T> T store(Map<Class<?>, Map<String, T>> store, Class<?> owner,
                               String key, T member) {
        synchronized (store) {
            Map<String, T> members = store.get(owner);
            if (members == null) {
                members = new HashMap<>();
                store.put(owner, members);
            }
            members.put(key, member);
        }
        // Returns the member so callers can look up and cache in a single assignment.
        return member;
    }

    public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        if (owner == null || name == null) throw new NullPointerException();
        Field found = cached(FIELDS, owner, name);
        // getField searches public members including inherited ones; declaredField below searches
        // only the class itself but at any access level.
        if (found == null) found = store(FIELDS, owner, name, owner.getField(name));
        return found;
    }

    public static Field declaredField(Class<?> owner, String name) throws NoSuchFieldException {
        if (owner == null || name == null) throw new NullPointerException();
        Field found = cached(DECLARED_FIELDS, owner, name);
        if (found == null) found = store(DECLARED_FIELDS, owner, name, owner.getDeclaredField(name));
        return found;
    }

    /**
     * Example: name run with int and String gives "run(int;java.lang.String;)". A null array and
     * an empty one both give "run()", matching getMethod's treatment of null as no parameters.
     */
    private static String signature(String name, Class<?>[] parameterTypes) {
        StringBuilder sb = new StringBuilder(name).append('(');
        if (parameterTypes != null) {
            for (Class<?> parameter : parameterTypes) {
                sb.append(parameter == null ? "null" : parameter.getName()).append(';');
            }
        }
        return sb.append(')').toString();
    }

    public static Method method(Class<?> owner, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        if (owner == null || name == null) throw new NullPointerException();
        String key = signature(name, parameterTypes);
        Method found = cached(METHODS, owner, key);
        if (found == null) found = store(METHODS, owner, key, owner.getMethod(name, parameterTypes));
        return found;
    }

    public static Method declaredMethod(Class<?> owner, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        if (owner == null || name == null) throw new NullPointerException();
        String key = signature(name, parameterTypes);
        Method found = cached(DECLARED_METHODS, owner, key);
        if (found == null) found = store(DECLARED_METHODS, owner, key, owner.getDeclaredMethod(name, parameterTypes));
        return found;
    }

    private static Pattern pattern(String regex) {
        regex.getClass(); // throw NPE for a null regex before touching the cache
        synchronized (PATTERNS) {
            // In access-order mode get reorders the map, so even reads must hold the lock.
            Pattern compiled = PATTERNS.get(regex);
            if (compiled == null) {
                // A PatternSyntaxException leaves this before put, so invalid regexes are never
                // cached.
                compiled = Pattern.compile(regex);
                PATTERNS.put(regex, compiled);
            }
            return compiled;
        }
    }

    public static boolean matches(String input, String regex) {
        input.getClass(); // throw NPE for a null input like String.matches does
        return pattern(regex).matcher(input).matches();
    }

    public static String replaceAll(String input, String regex, String replacement) {
        if (input == null || replacement == null) throw new NullPointerException();
        // Deleting format characters is done directly, without a Matcher.
        if (replacement.isEmpty() && "[\\p{Cf}]".equals(regex)) {
            return stripFormat(input);
        }
        return pattern(regex).matcher(input).replaceAll(replacement);
    }

    /**
     * Removes characters whose Unicode general category is Cf (format),
     * without constructing a {@link java.util.regex.Matcher}. Returns the
     * input itself when nothing needs removing.
     */
    static String stripFormat(String input) {
        // The first scan only finds where the first Cf code point starts; when there is none, the
        // original string is returned with no allocation.
        int firstCandidate = -1;
        for (int i = 0, n = input.length(); i < n; ) {
            int cp = input.codePointAt(i);
            if (Character.getType(cp) == Character.FORMAT) {
                firstCandidate = i;
                break;
            }
            // charCount advances by two for a surrogate pair, so supplementary characters are
            // classified as whole code points.
            i += Character.charCount(cp);
        }
        if (firstCandidate < 0) return input;

        StringBuilder out = new StringBuilder(input.length());
        // Copies the untouched prefix in one step, then filters the rest. Example: "a" + U+200B +
        // "b" finds index 1 and returns "ab".
        out.append(input, 0, firstCandidate);
        for (int i = firstCandidate, n = input.length(); i < n; ) {
            int cp = input.codePointAt(i);
            if (Character.getType(cp) != Character.FORMAT) {
                out.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return out.toString();
    }
}
