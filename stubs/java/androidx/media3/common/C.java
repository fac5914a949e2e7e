/*
 * Stand-in for media3's C constants (androidx.media3:media3-common, not served here): the value
 * for an unknown or unset time, the video track type and the frame-rate strategy the player sets.
 */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS = 0;

    private C() {}
}
