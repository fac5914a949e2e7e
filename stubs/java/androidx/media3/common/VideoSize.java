/*
 * Stand-in for media3's VideoSize (androidx.media3:media3-common, not served here): the decoded
 * video's width and height in pixels, and the width-to-height ratio of one pixel.
 */
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
