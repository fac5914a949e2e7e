/*
 * Stand-in for media3's DefaultExtractorsFactory (androidx.media3:media3-extractor, not served
 * here). It keeps the MPEG-TS extractor flags (1 allow non-IDR keyframes, 8 detect access units)
 * and recognises a container from a stream's first bytes: an MPEG-TS sync byte 0x47 (again at
 * 188 when that far was read), an HLS playlist's "#EXTM3U" or an MP4 "ftyp" box.
 */
package androidx.media3.extractor;

import java.nio.charset.StandardCharsets;

public final class DefaultExtractorsFactory {
    public int tsExtractorFlags;

    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsExtractorFlags = flags;
        return this;
    }

    public DefaultExtractorsFactory setConstantBitrateSeekingEnabled(boolean enabled) {
        return this;
    }

    public boolean recognises(byte[] head) {
        if (head.length > 0 && head[0] == 0x47 && (head.length <= 188 || head[188] == 0x47)) return true;
        String text = new String(head, 0, Math.min(head.length, 12), StandardCharsets.ISO_8859_1);
        return text.startsWith("#EXTM3U") || (text.length() >= 8 && text.startsWith("ftyp", 4));
    }
}
