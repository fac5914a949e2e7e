/*
 * The player's renderers factory: media3's DefaultRenderersFactory, set up by its callers.
 */
package unnamed;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;

public final class RendererFactory extends DefaultRenderersFactory {
    public RendererFactory(Context context) {
        super(context);
    }
}
