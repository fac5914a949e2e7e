/*
 * Tests CatalogValidator.complete on a valid six-file catalog and on copies with one file broken.
 * A catalog passes only when every file is present and parses. The baseline covers nested arrays
 * and objects, Arabic text, a padded empty array, CRLF and blank lines in the line-per-record
 * file, and escapes, exponents and literals inside records.
 */
package com.raldetor.refresh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogValidatorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overrides come as name and content pairs applied after the baseline; a null content deletes
     * that file.
     */
    private File catalog(String... overrides) throws IOException {
        File dir = tmp.newFolder();
        String[] files = {
                "live_cats.json", "[[\"1\",\"News\"],{\"id\":2,\"name\":\"\u0645\u0628\u0627\u0634\u0631\"}]",
                "movie_cats.json", " [ ] ",
                "series_cats.json", "[{\"id\":\"3\"}]",
                "live.jsonl", "[0,101,\"Al Jazeera\",\"http://127.0.0.1/a.png\",\"1\"]\r\n\n{\"n\":[1,-2.5e3,true,false,null,\"\\u00e9\\n\"]}  \n",
                "movies.json", "[]",
                "series.json", "[{\"name\":\"S\",\"seasons\":[[1,2],{}]}]"};
        for (int i = 0; i < files.length; i += 2) write(dir, files[i], files[i + 1].getBytes("UTF-8"));
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) Files.delete(new File(dir, overrides[i]).toPath());
            else write(dir, overrides[i], overrides[i + 1].getBytes("UTF-8"));
        }
        return dir;
    }

    private static void write(File dir, String name, byte[] bytes) throws IOException {
        Files.write(new File(dir, name).toPath(), bytes);
    }

    @Test public void completeCatalogPasses() throws IOException {
        assertTrue(CatalogValidator.complete(catalog()));
        // With no .jsonl the .json array is read instead.
        assertTrue(CatalogValidator.complete(catalog("live.jsonl", null, "live.json", "[[0,1,\"a\"]]")));
    }

    @Test public void brokenCatalogsFail() throws IOException {
        assertFalse("missing file", CatalogValidator.complete(catalog("series_cats.json", null)));
        assertFalse("empty category file", CatalogValidator.complete(catalog("movie_cats.json", "")));
        assertFalse("blank category file", CatalogValidator.complete(catalog("movie_cats.json", "  \n")));
        File badUtf8 = catalog();
        // The bytes are valid JSON except for one invalid UTF-8 sequence inside a string, so the
        // file fails on its encoding alone.
        write(badUtf8, "series_cats.json", new byte[] {'[', '{', '"', 'n', '"', ':', '"', (byte) 0xC3, '(', '"', '}', ']'});
        assertFalse("bad UTF-8", CatalogValidator.complete(badUtf8));
        // A record must be an array or an object; in an array file so must each element, and a
        // record array may not be empty.
        assertFalse("string record", CatalogValidator.complete(catalog("live.jsonl", "\"x\"\n")));
        assertFalse("number element", CatalogValidator.complete(catalog("series.json", "[1]")));
        assertFalse("empty tuple", CatalogValidator.complete(catalog("live_cats.json", "[[]]")));
        // Each line holds one record, and a second value, a cut-off array or any text after the
        // closing bracket fails the file.
        assertFalse("two records on a line", CatalogValidator.complete(catalog("live.jsonl", "{} {}\n")));
        assertFalse("truncated", CatalogValidator.complete(catalog("series.json", "[{\"a\":1}")));
        assertFalse("trailing data", CatalogValidator.complete(catalog("movies.json", "[]x")));
        // An empty movies.json passes in the baseline, but with live and series empty too there is
        // no content record at all, and that fails.
        assertFalse("zero records", CatalogValidator.complete(catalog("live.jsonl", "\n\n", "series.json", "[]")));
    }
}
