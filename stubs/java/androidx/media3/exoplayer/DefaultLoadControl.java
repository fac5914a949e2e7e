/*
 * Stand-in for media3's DefaultLoadControl (androidx.media3:media3-exoplayer, not served here): a
 * Builder taking the buffer durations and byte target. The stand-in player buffers nothing, so it
 * keeps none of them.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public Builder setTargetBufferBytes(int targetBufferBytes) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
