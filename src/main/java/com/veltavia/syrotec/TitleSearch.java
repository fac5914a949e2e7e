/*
 * Holds a private copy of a title list next to a normalized form built by SearchIndex, and answers
 * queries with arrays of indexes into that copy. normalize folds case, drops combining marks and
 * remaps a few code points so that differently written spellings compare equal.
 * kaserOriginalFilter matches every query word as a substring of the precomputed normalized
 * titles, while filter hands the whole job to SearchIndex. Both return indexes that title(index)
 * resolves.
 */
package com.veltavia.syrotec;

import java.text.Normalizer;
import java.util.Locale;

public final class TitleSearch {
    private final String[] titles;
    private final String[] normalized;

    public TitleSearch(String[] titles) {
        // Cloned so that later writes to the caller's array cannot change what title(index)
        // returns for an index a filter already handed out.
        this.titles = titles.clone();
        normalized = com.raldetor.fix.player.SearchIndex.normalizedFor(titles);
    }

    public String title(int index) {
        return titles[index];
    }

    // Keeps the indexes of titles that contain every whitespace-separated part
    // of the normalized query.
    public int[] kaserOriginalFilter(String query) {
        String needle = normalize(query);
        // An empty or blank query yields no parts, so the inner loop never rejects and every index
        // is returned. For example "  Abc  DEF" normalizes to "abc  def" and splits into [abc,
        // def].
        String[] parts = needle.isEmpty()
            ? new String[] {}
            : needle.split("\\s+");
        java.util.ArrayList<Integer> indexes = new java.util.ArrayList<>();
        for (int index = 0; index < normalized.length; index++) {
            boolean accepted = true;
            // The background fill may not have reached this slot yet.
            String text = normalized[index] != null ? normalized[index] : normalize(titles[index]);
            for (String part : parts) {
                if (!text.contains(part)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) indexes.add(index);
        }
        int[] filtered = new int[indexes.size()];
        for (int position = 0; position < filtered.length; position++) {
            filtered[position] = indexes.get(position);
        }
        return filtered;
    }

    static String normalize(String value) {
        if (value == null) return "";
        // NFD splits an accented letter into a base letter plus a combining mark so the loop can
        // drop the mark, turning "É" into "e". Locale.ROOT keeps lowercasing independent of the
        // device locale.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .toLowerCase(Locale.ROOT);
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < normalized.length(); index++) {
            char current = normalized.charAt(index);
            int type = Character.getType(current);
            if (type == Character.NON_SPACING_MARK ||
                type == Character.COMBINING_SPACING_MARK ||
                current == 0x0640) {
                continue;
            }
            if (current == 0x0649) current = 0x064A;
            // Shifts each digit block onto ASCII digits: 0x0663 minus 0x0630 is 0x0033, the digit
            // 3. The next line does the same for the 0x06F0 block with offset 0x06C0.
            if (current >= 0x0660 && current <= 0x0669) current -= 0x0630;
            if (current >= 0x06F0 && current <= 0x06F9) current -= 0x06C0;
            result.append(current);
        }
        // Trimmed last, so input made only of spaces or removed marks becomes empty, just like
        // null.
        return result.toString().trim();
    }

    public int[] filter(String query) {
        return com.raldetor.fix.player.SearchIndex.filter(titles, normalized, query);
    }
}
