/*
 * Stand-in for media3's DefaultRenderersFactory (androidx.media3:media3-exoplayer, not served
 * here): takes its settings; the stand-in player renders nothing.
 */
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enabled) {
        return this;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int mode) {
        return this;
    }

    public DefaultRenderersFactory forceEnableMediaCodecAsynchronousQueueing() {
        return this;
    }
}
