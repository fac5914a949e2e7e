/*
 * Tests the journaled swap of one playlist's catalog directory. prepare moves the catalog files
 * into a backup under a journal directory and records state. The loader then writes a new catalog,
 * and either markComplete keeps it or rollback puts the backup back. Each test starts from a
 * catalog pl_es-1 whose six files hold their own bracketed names, so a restored file is recognised
 * by its text. The tests cover a restart mid-load, a fault while files are moved, a restore that
 * cannot finish with the quarantine that clears it, and which scope strings may name a catalog.
 */
package com.raldetor.refresh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogTransactionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File docs, journal, catalog;

    @Before public void catalog() throws IOException {
        docs = tmp.newFolder("files");
        // Only a path: nothing is there until prepare writes the journal, and the tests check that
        // it is gone after every finished or failed transaction.
        journal = new File(docs, "kaser_catalog_refresh_transaction");
        catalog = new File(docs, "pl_es-1");
        // The baseline mixes suffixes, live.json beside movies.jsonl, so backup and restore are
        // exercised on both forms of a content file.
        for (String name : new String[] {"live_cats.json", "movie_cats.json", "series_cats.json", "live.json", "movies.jsonl", "series.json"})
            write(catalog, name, "[" + name + "]");
    }

    /**
     * mkdirs lets the setup write the first file into a catalog directory that does not exist yet.
     */
    static void write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test public void prepareMovesCatalogAsideAndRollbackAfterRestartRestoresIt() throws IOException {
        new CatalogTransaction(docs, journal).prepare("es-1", 42L);
        // prepare empties the directory but keeps it, so list returns an empty array, not null.
        assertArrayEquals(new String[0], catalog.list());
        assertEquals("[live.json]", read(new File(journal, "backup"), "live.json"));
        // The loader writes part of a new catalog, then the process dies.
        write(catalog, "live_cats.json", "[new]");
        write(catalog, "live.jsonl", "[new]");
        write(catalog, "notes.txt", "kept");
        // A second instance reads the journal from disk, as a restarted process would.
        CatalogTransaction restarted = new CatalogTransaction(docs, journal);
        assertTrue(restarted.pending());
        assertEquals("42", restarted.state().getProperty("started"));
        assertEquals("loading", restarted.state().getProperty("phase"));
        // While a journal is pending, another prepare is refused instead of replacing the backup.
        try { restarted.prepare("es-1", 43L); fail("second prepare over a pending journal"); } catch (IOException expected) { }
        restarted.rollback();
        assertFalse(journal.exists());
        assertEquals("[live_cats.json]", read(catalog, "live_cats.json"));
        assertEquals("[live.json]", read(catalog, "live.json"));
        // Rollback removes the new live.jsonl, which has no backup, but leaves notes.txt alone.
        assertFalse(new File(catalog, "live.jsonl").exists());
        assertEquals("kept", read(catalog, "notes.txt"));
        // Seven is the six restored files plus notes.txt.
        assertEquals(7, catalog.list().length);
    }

    @Test public void failedMoveRollsBackAndCommittedRefreshIsKept() throws IOException {
        // The third argument is a hook called with a count named moved; throwing at 2 makes
        // prepare fail after it has started moving files.
        CatalogTransaction failing = new CatalogTransaction(docs, journal, moved -> {
            if (moved == 2) throw new IOException("disk");
        });
        try { failing.prepare("es-1", 1L); fail("fault not rethrown"); } catch (IOException expected) { }
        // A failed prepare undoes itself: no journal remains and the moved files are back in the
        // catalog.
        assertFalse(journal.exists());
        assertEquals("[live.json]", read(catalog, "live.json"));

        CatalogTransaction tx = new CatalogTransaction(docs, journal);
        tx.prepare("es-1", 2L);
        write(catalog, "live_cats.json", "[new]");
        write(catalog, "movie_cats.json", "[new]");
        write(catalog, "series_cats.json", "[new]");
        // The new catalog uses the other suffix for each content file, such as live.jsonl in place
        // of live.json.
        write(catalog, "live.jsonl", "[new]");
        write(catalog, "movies.json", "[new]");
        write(catalog, "series.jsonl", "[new]");
        tx.markComplete();
        // A restart between the marker and finishComplete finishes instead of undoing.
        new CatalogTransaction(docs, journal).rollback();
        assertFalse(journal.exists());
        assertEquals("[new]", read(catalog, "live_cats.json"));
        // live.json existed only in the backup, so its absence shows the backup was dropped, not
        // restored.
        assertFalse(new File(catalog, "live.json").exists());
    }

    @Test public void rollbackThatCannotRestoreKeepsJournalUntilQuarantined() throws IOException {
        CatalogTransaction tx = new CatalogTransaction(docs, journal);
        // quickComplete reports a missing catalog directory as incomplete, which is why prepare
        // for scope other fails next.
        assertFalse(CatalogTransaction.quickComplete(new File(docs, "pl_other")));
        try { tx.prepare("other", 1L); fail("incomplete baseline"); } catch (IOException expected) { }
        assertFalse(journal.exists());
        tx.prepare("es-1", 1L);
        // With one backed-up file gone, no restore from this backup can be whole.
        assertTrue(new File(journal, "backup/live_cats.json").delete());
        for (int attempt = 0; attempt < 3; attempt++) {
            try { new CatalogTransaction(docs, journal).rollback(); fail("restored an incomplete catalog"); } catch (IOException expected) { }
            // Each of the three failed rollbacks throws and leaves the journal pending.
            assertTrue(tx.pending());
        }
        File failed = tx.quarantine(99L);
        // quarantine renames the journal to its own name plus .failed- and the given number, with
        // state.properties still inside.
        assertEquals("kaser_catalog_refresh_transaction.failed-99", failed.getName());
        assertTrue(new File(failed, "state.properties").isFile());
        assertFalse(journal.exists());
        assertFalse(tx.pending());
        // With no journal pending, quarantine returns null.
        assertNull(tx.quarantine(100L));
        write(catalog, "live_cats.json", "[]");
        // Once live_cats.json, the file lost from the backup, is written back, prepare accepts the
        // catalog again.
        tx.prepare("es-1", 2L);
        assertTrue(tx.pending());
    }

    @Test public void validScope() throws IOException {
        StringBuilder longest = new StringBuilder();
        for (int i = 0; i < 128; i++) longest.append('a');
        // Accepted scopes start with an ASCII letter or digit and go on with letters, digits,
        // hyphens or underscores, up to 128 characters.
        for (String ok : new String[] {"a", "9", "es-0123456789abcdef0123456789abcdef", "A_b-c", longest.toString()})
            assertTrue(ok, CatalogTransaction.validScope(ok));
        // Rejected: null, empty, a leading hyphen or underscore, dots, either slash, a non-ASCII
        // letter, a space and 129 characters.
        for (String bad : new String[] {null, "", "-a", "_a", "a.b", "..", "a/b", "a\\b", "caf\u00e9", "a b", longest + "a"})
            assertFalse(bad, CatalogTransaction.validScope(bad));
        // catalog maps a scope to pl_ plus the scope under docs, throws when the scope would leave
        // it, and otherwise returns the canonical path.
        try { new CatalogTransaction(docs, journal).catalog("../x"); fail("escaped scope"); } catch (IOException expected) { }
        assertEquals(catalog.getCanonicalFile(), new CatalogTransaction(docs, journal).catalog("es-1"));
    }
}
