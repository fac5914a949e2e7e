/*
 * Checks SearchIndex.filter over six fixed titles, rebuilding the normalized index with
 * normalizedFor for every query.
 */
package com.raldetor.fix.player;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {
    private static final String[] TITLES = {
            "Caf\u00e9 Noir",
            "BEIN SPORTS \u0661",
            "\u0627\u0644\u0623\u062e\u0640\u0640\u0628\u0627\u0631",      // al-akhbar with a hamza and tatweel
            "\u0642\u0646\u0627\u0629 \u06f2",                              // qanat, Persian two
            "Sport News World",
            "\u0645\u064f\u0635\u0637\u0641\u0649"                          // mustafa with a damma and alef maksura
    };

    /**
     * Returns the matching title indexes in ascending order, as the expected arrays show.
     */
    private static int[] find(String query) {
        return SearchIndex.filter(TITLES, SearchIndex.normalizedFor(TITLES), query);
    }

    @Test public void matchingIgnoresCaseAccentsTatweelAndDigitForms() {
        assertArrayEquals(new int[] {0}, find("CAFE"));
        assertArrayEquals(new int[] {0}, find("caf\u00c9"));
        // Digit forms fold together both ways: a Persian one in the query finds title 1's
        // Arabic-Indic one, and an Arabic-Indic two finds title 3's Persian two.
        assertArrayEquals(new int[] {1}, find("bein 1"));
        assertArrayEquals(new int[] {1}, find("Sports \u06f1"));
        assertArrayEquals(new int[] {2}, find("\u0627\u062e\u0628\u0627\u0631"));
        assertArrayEquals(new int[] {2}, find("\u0627\u0644\u0623\u062e\u0628\u0627\u0631"));
        assertArrayEquals(new int[] {3}, find("\u0662"));
        assertArrayEquals(new int[] {5}, find("\u0645\u0635\u0637\u0641\u064a"));
    }

    @Test public void everyQueryWordMustMatch() {
        // A query word may match inside a longer title word, so sport finds SPORTS and Sport, but
        // every word has to hit the same title, so sport cafe finds none.
        assertArrayEquals(new int[] {1, 4}, find("sport"));
        assertArrayEquals(new int[] {4}, find("  world   SPORT "));
        assertArrayEquals(new int[0], find("sport cafe"));
        // Only spaces and tatweel leave no words after folding, and such a query matches all six
        // titles.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, find(" \u0640 "));
    }
}
