/*
 * Replaces one scope's catalog files in a journaled, recoverable way: prepare records the scope
 * and the file names present in a synced state file, then moves those files into the journal's
 * backup folder so a new catalog can be loaded in their place. The caller then either calls
 * markComplete and finishComplete, which write a synced completion marker and delete the journal,
 * or rollback, which moves newly written files into an incomplete folder and restores the backups.
 * The journal directory's existence acts as the lock, and because state() reports phase complete
 * whenever the marker exists, a transaction that reached markComplete is finished rather than
 * undone.
 */
package com.raldetor.refresh;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Local catalog replacement backed by a journal.  Every catalog member is moved into the
 * owned journal before replacement and can be restored by rollback until a completion
 * marker is committed.
 */
public final class CatalogTransaction {
    /**
     * Every file a catalog directory may hold; prepare, rollback and fingerprint walk only these
     * names, in this order.
     */
    public static final String[] NAMES = {
            "live_cats.json", "movie_cats.json", "series_cats.json",
            "live.json", "live.jsonl", "movies.json", "movies.jsonl", "series.json", "series.jsonl"};

    /**
     * Called after each successful backup move with the running count; an exception from it
     * triggers the same rollback as a failed move.
     */
    public interface Fault { void afterMove(int moved) throws IOException; }

    private final File documents;
    private final File journal;
    private final Fault fault;

    /**
     * Uses a hook that does nothing.
     */
    public CatalogTransaction(File docs, File journal) throws IOException {
        this(docs, journal, moved -> { });
    }

    /**
     * Both roots are canonicalized once so catalog() and removeOwned() can compare paths with
     * equals and prefix checks.
     */
    public CatalogTransaction(File docs, File journal, Fault fault) throws IOException {
        this.documents = docs.getCanonicalFile();
        this.journal = journal.getCanonicalFile();
        this.fault = fault;
    }

    /**
     * A scope is 1 to 128 letters, digits, underscores or hyphens, starting with a letter or
     * digit, so dots and path separators cannot appear.
     */
    public static boolean validScope(String scope) {
        return scope != null && scope.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,127}");
    }

    /**
     * For example, scope "abc" resolves to documents/pl_abc; the canonical parent check throws
     * unless the result sits directly under the documents root.
     */
    public File catalog(String scope) throws IOException {
        if (!validScope(scope)) throw new IOException("invalid scope");
        File out = new File(documents, "pl_" + scope);
        if (!out.getCanonicalFile().getParentFile().equals(documents)) throw new IOException("catalog escaped root");
        return out;
    }

    /**
     * Pending only once persist has written state.properties; a journal directory without it is
     * not pending but still blocks prepare.
     */
    public boolean pending() { return new File(journal, "state.properties").isFile(); }

    /**
     * The phase on disk is never rewritten to complete; the marker file overrides it only in the
     * returned copy.
     */
    public Properties state() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(journal, "state.properties"))) { p.load(in); }
        if (!validScope(p.getProperty("scope"))) throw new IOException("invalid journal");
        if (new File(journal, "complete").isFile()) p.setProperty("phase", "complete");
        return p;
    }

    /**
     * The state is written and synced to a temporary file first, then renamed into place, so
     * state.properties only appears once its contents are on disk.
     */
    private void persist(Properties p) throws IOException {
        if (!journal.isDirectory() && !journal.mkdirs()) throw new IOException("journal directory");
        File tmp = new File(journal, "state.tmp");
        File target = new File(journal, "state.properties");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            p.store(out, "catalog transaction");
            out.getFD().sync();
        }
        if (!tmp.renameTo(target)) throw new IOException("journal commit");
    }

    /**
     * Never overwrites: fails if the destination already exists or the rename fails.
     */
    private static void move(File a, File b) throws IOException {
        if (b.exists() || !a.renameTo(b)) throw new IOException("cache rename");
    }

    /**
     * Moves every current catalog file into the journal and commits a recoverable "loading"
     * state.
     */
    public synchronized void prepare(String scope, long now) throws IOException {
        // Both checks are needed because a crash between mkdirs and persist leaves a journal with
        // no state file.
        if (pending() || journal.exists()) throw new IOException("unresolved transaction");
        File target = catalog(scope);
        // The current catalog must pass quickComplete, so rollback has a complete baseline to
        // restore.
        if (!quickComplete(target)) throw new IOException("incomplete baseline");
        ArrayList<String> original = new ArrayList<>();
        // Only names present now are recorded; rollback uses this list to tell a missing backup
        // apart from a file that never existed.
        for (String name : NAMES) if (new File(target, name).isFile()) original.add(name);
        if (!journal.mkdirs() || !new File(journal, "backup").mkdir()) throw new IOException("backup directory");
        Properties p = new Properties();
        p.setProperty("scope", scope);
        p.setProperty("started", Long.toString(now));
        StringBuilder names = new StringBuilder();
        for (String n : original) {
            if (names.length() > 0) names.append(',');
            names.append(n);
        }
        p.setProperty("original", names.toString());
        p.setProperty("phase", "loading");
        // State is committed before any file moves, so a crash in the loop leaves a journal that
        // rollback can act on.
        persist(p);
        int moved = 0;
        try {
            for (String name : original) {
                move(new File(target, name), new File(journal, "backup/" + name));
                // Pre-increment passes 1 after the first move, 2 after the second, and so on.
                fault.afterMove(++moved);
            }
        } catch (IOException fail) {
            // Restores whatever was already moved, then rethrows the original failure.
            rollback();
            throw fail;
        }
    }

    /**
     * state() is called only so that this throws unless a valid transaction is pending.
     */
    public synchronized void markComplete() throws IOException {
        state();
        File temporary = new File(journal, "complete.tmp");
        File marker = new File(journal, "complete");
        // A second call after the marker exists does nothing.
        if (marker.isFile()) return;
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(1);
            out.getFD().sync();
        }
        // The marker appears by rename only after its byte is synced, so its presence alone means
        // committed.
        move(temporary, marker);
    }

    public synchronized void finishComplete() throws IOException {
        Properties p = state();
        if (!"complete".equals(p.getProperty("phase"))) throw new IOException("not committed");
        removeOwned(journal);
    }

    /**
     * Does nothing without a state file; a committed transaction is finished instead of undone.
     */
    public synchronized void rollback() throws IOException {
        if (!pending()) return;
        Properties p = state();
        if ("complete".equals(p.getProperty("phase"))) { finishComplete(); return; }
        File target = catalog(p.getProperty("scope"));
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("catalog directory");
        File back = new File(journal, "backup");
        File discard = new File(journal, "incomplete");
        if (!discard.isDirectory() && !discard.mkdir()) throw new IOException("quarantine directory");
        // An empty original list splits to a single empty string, which matches no name.
        Set<String> original = new HashSet<>(Arrays.asList(p.getProperty("original", "").split(",")));
        for (String name : NAMES) {
            File saved = new File(back, name);
            File active = new File(target, name);
            // A recorded original whose backup is gone is skipped, leaving whatever the catalog
            // holds under that name.
            if (!saved.isFile() && original.contains(name)) continue;
            // Files written during loading are moved aside, not deleted; for example, if live.json
            // was backed up and the loader wrote live.jsonl, live.jsonl goes to incomplete and
            // live.json returns.
            if (active.exists()) {
                File destination = new File(discard, name);
                if (destination.exists()) throw new IOException("ambiguous rollback");
                move(active, destination);
            }
            if (saved.isFile()) move(saved, active);
        }
        // The journal is deleted only when the restored catalog passes quickComplete; otherwise it
        // stays for another attempt.
        if (!quickComplete(target)) throw new IOException("rollback incomplete");
        removeOwned(journal);
    }

    /**
     * Renames the journal beside itself with a ".failed-" and nonce suffix, clearing the way for a
     * new prepare; returns null when there is no journal.
     */
    public synchronized File quarantine(long nonce) throws IOException {
        if (!journal.exists()) return null;
        File destination = new File(journal.getParentFile(), journal.getName() + ".failed-" + nonce);
        if (destination.exists() || !journal.renameTo(destination)) throw new IOException("quarantine journal");
        return destination;
    }

    /**
     * Recursive delete that first checks, by canonical path, that each entry is the journal or
     * lies beneath it, so a link resolving elsewhere makes it throw instead of deleting.
     */
    private void removeOwned(File f) throws IOException {
        File canonical = f.getCanonicalFile();
        if (!(canonical.equals(journal) || canonical.getPath().startsWith(journal.getPath() + File.separator)))
            throw new IOException("cleanup escaped journal");
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // listFiles returns null on an I/O error, which is reported rather than skipped.
            if (children == null) throw new IOException("list backup");
            for (File child : children) removeOwned(child);
        }
        if (f.exists() && !f.delete()) throw new IOException("cleanup backup");
    }

    /**
     * Presence check only: each category file must be at least 2 bytes, and each of live, movies
     * and series needs its .jsonl or .json file; no contents are read.
     */
    public static boolean quickComplete(File dir) {
        for (String name : new String[] {"live_cats.json", "movie_cats.json", "series_cats.json"})
            if (!new File(dir, name).isFile() || new File(dir, name).length() < 2) return false;
        for (String kind : new String[] {"live", "movies", "series"}) {
            if (!new File(dir, kind + ".jsonl").isFile() && !new File(dir, kind + ".json").isFile()) return false;
        }
        return true;
    }

    /**
     * Appends name:length:lastModified; for each of NAMES, with 0 for absent files, so any change
     * in a file's size or modification time changes the string.
     */
    public static String fingerprint(File dir) {
        StringBuilder out = new StringBuilder();
        for (String name : NAMES) {
            File f = new File(dir, name);
            out.append(name).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
        }
        return out.toString();
    }
}
