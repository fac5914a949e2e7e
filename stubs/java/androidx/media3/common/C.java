/*
 * Stand-in for media3's C constants (androidx.media3:media3-common, not served here): the value
 * for an unknown or unset time.
 */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
