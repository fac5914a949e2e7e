/*
 * Stand-in for media3's DefaultMediaSourceFactory (androidx.media3:media3-exoplayer, not served
 * here). probe loads an item's first bytes through the data source factory and lets the extractors
 * factory recognise the container; it returns the failure, or null when the item can play.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    private static final int PROBE_BYTES = 376;

    private final OkHttpDataSource.Factory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    public DefaultMediaSourceFactory(OkHttpDataSource.Factory dataSourceFactory,
                                     DefaultExtractorsFactory extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** Blocks; call it off the main thread. */
    public PlaybackException probe(MediaItem item) {
        try {
            if (item.localConfiguration == null) throw new IllegalArgumentException("no URI");
            byte[] head = dataSourceFactory.read(item.localConfiguration.uri, PROBE_BYTES);
            return extractorsFactory.recognises(head) ? null : new PlaybackException(
                    "None of the available extractors could read the stream.", null,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        } catch (PlaybackException e) {
            return e;
        } catch (RuntimeException e) {
            return new PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }
}
