/*
 * Compiled patterns, told apart by id. 0 marks channels whose MPEG-TS streams need no access-unit
 * detection: names tagged 4K, UHD, 2160p, HEVC or H.265 (case ignored). computeTsFlags gives the
 * channels it finds flag 1 only, and all others 1 | 8.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexHolder {
    public final Pattern pattern;

    public RegexHolder(int id) {
        pattern = Pattern.compile("(?i)(?<![a-z0-9])(4k|uhd|2160p?|hevc|h\\.?265)(?![a-z0-9])");
    }
}
