/*
 * Stand-in for media3's MediaMetadata (androidx.media3:media3-common, not served here): the title
 * of a media item.
 */
package androidx.media3.common;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;

    private MediaMetadata(CharSequence title) {
        this.title = title;
    }

    public static final class Builder {
        private CharSequence title;

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(title);
        }
    }
}
