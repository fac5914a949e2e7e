/*
 * Stand-in for media3's AudioAttributes (androidx.media3:media3-common, not served here): only the
 * default attributes, which the stand-in player accepts and ignores.
 */
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {}
}
