/*
 * Stand-in for media3's MimeTypes (androidx.media3:media3-common, not served here): the HLS
 * playlist type.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";

    private MimeTypes() {}
}
