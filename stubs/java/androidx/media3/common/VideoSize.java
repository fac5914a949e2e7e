/*
 * Stand-in for media3's VideoSize (androidx.media3:media3-common, not served here): the decoded
 * video's width and height in pixels.
 */
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
