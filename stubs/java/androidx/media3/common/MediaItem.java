/*
 * Stand-in for media3's MediaItem (androidx.media3:media3-common, not served here): a URI and its
 * metadata, made by a Builder.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    private MediaItem(LocalConfiguration localConfiguration, MediaMetadata mediaMetadata) {
        this.localConfiguration = localConfiguration;
        this.mediaMetadata = mediaMetadata;
    }

    /** Where the item is loaded from. */
    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;

        LocalConfiguration(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        /** An item without a URI has no local configuration, as in media3. */
        public MediaItem build() {
            return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType), mediaMetadata);
        }
    }
}
