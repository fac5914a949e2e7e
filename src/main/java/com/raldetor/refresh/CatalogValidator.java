/*
 * Checks that a catalog directory's files are well-formed JSON of the expected shape by streaming
 * them one character at a time, without building any objects. complete first runs
 * CatalogTransaction's presence check, then count validates each category file as a JSON array and
 * each record file as JSONL when the .jsonl file exists, otherwise as a JSON array. Any I/O error,
 * syntax error, bad UTF-8 or exceeded limit turns into false, and a directory with zero records in
 * total also fails.
 */
package com.raldetor.refresh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Bounded streaming shape validator; catalog bytes are never parsed into a full tree. */
public final class CatalogValidator {
    public static boolean complete(File dir) {
        if (!CatalogTransaction.quickComplete(dir)) return false;
        try {
            // Category counts are discarded; these calls matter only because they throw on bad
            // content.
            for (String c : new String[] {"live_cats", "movie_cats", "series_cats"}) count(new File(dir, c + ".json"), false);
            long records = 0;
            for (String s : new String[] {"live", "movies", "series"}) {
                File lines = new File(dir, s + ".jsonl");
                // For example, 3 lines in live.jsonl plus 2 elements in movies.json and none in
                // series.json gives records 5, so complete returns true.
                records += lines.isFile() ? count(lines, true) : count(new File(dir, s + ".json"), false);
            }
            return records > 0;
        } catch (IOException | RuntimeException ignored) { return false; }
    }

    static long count(File f, boolean lines) throws IOException {
        // Files over 512 MiB are rejected before reading.
        if (!f.isFile() || f.length() > 512L * 1024L * 1024L) throw new IOException("catalog size");
        long records = 0;
        // The REPORT actions make malformed bytes throw instead of becoming replacement
        // characters.
        CharsetDecoder strictUtf8 = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), strictUtf8), 32 * 1024)) {
            Parser p = new Parser(in);
            // peek skips whitespace including newlines, so blank lines between records are
            // accepted and an empty file counts zero records.
            if (lines) while (p.peek() != -1) { p.recordValue(); records++; p.endRecord(); }
            else {
                // An array file may be [] with zero records; anything but whitespace after the
                // closing bracket is rejected.
                p.take('[');
                if (p.peek() != ']') {
                    while (true) { p.recordValue(); records++; if (p.peek() != ',') break; p.take(','); }
                }
                p.take(']');
                if (p.peek() != -1) throw new IOException("trailing data");
            }
        }
        return records;
    }

    private static final class Parser {
        /**
         * c caches one lookahead character, with -2 meaning none read yet; record counts
         * characters consumed in the current record.
         */
        final Reader in; int c = -2; long record;
        Parser(Reader in) { this.in = in; }
        int raw() throws IOException { if (c == -2) c = in.read(); return c; }
        /**
         * Every consumed character counts toward a per-record cap of 16 Mi characters, reset when
         * a new record begins.
         */
        int next() throws IOException { int r = raw(); c = -2; if (++record > 16L * 1024L * 1024L) throw new IOException("record too large"); return r; }
        /**
         * Skips JSON whitespace and returns the next character without consuming it, or -1 at end
         * of input.
         */
        int peek() throws IOException { while (raw() == ' ' || raw() == '\t' || raw() == '\r' || raw() == '\n') next(); return raw(); }
        void take(int ch) throws IOException { if (peek() != ch) throw new IOException("syntax"); next(); }
        /**
         * A record must be an object or a non-empty array; array elements start at depth 1 so
         * nesting is counted from the record.
         */
        void recordValue() throws IOException { record = 0; if (peek() == '{') value(0); else if (peek() == '[') {
            take('['); if (peek() == ']') throw new IOException("empty tuple"); while (true) { value(1); if (peek() != ',') break; take(','); } take(']'); }
            else throw new IOException("record shape"); }
        /**
         * After a JSONL record only spaces or tabs, then an optional CR, then LF or end of input
         * may follow; "{}  \r\n" passes, "{} {}" fails.
         */
        void endRecord() throws IOException { while (raw() == ' ' || raw() == '\t') next(); if (raw() == '\r') next(); if (raw() == '\n') next(); else if (raw() != -1) throw new IOException("JSONL newline"); }
        void value(int depth) throws IOException {
            // Depths above 64 are rejected, which bounds the recursion.
            if (depth > 64) throw new IOException("nesting"); if (depth == 0) record = 0; int ch = peek();
            if (ch == '{') { take('{'); if (peek() != '}') { while (true) { string(); take(':'); value(depth + 1); if (peek() != ',') break; take(','); } } take('}'); }
            else if (ch == '[') { take('['); if (peek() != ']') { while (true) { value(depth + 1); if (peek() != ',') break; take(','); } } take(']'); }
            else if (ch == '"') string(); else if (ch == 't') literal("true"); else if (ch == 'f') literal("false"); else if (ch == 'n') literal("null"); else number();
        }
        /**
         * Matches exactly, character by character; what follows the literal is checked by the
         * caller.
         */
        void literal(String s) throws IOException { for (int i = 0; i < s.length(); i++) if (next() != s.charAt(i)) throw new IOException("literal"); }
        /**
         * Control characters below 32 are rejected, and an escape must be a JSON single-character
         * escape or backslash-u with four hex digits; escapes are checked, never decoded.
         */
        void string() throws IOException { take('"'); while (true) { int ch = next(); if (ch == '"') return; if (ch < 32) throw new IOException("string"); if (ch == '\\') { ch = next(); if (ch == 'u') for (int i = 0; i < 4; i++) { int h = next(); if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F'))) throw new IOException("escape"); } else if (ch != '"' && ch != '\\' && ch != '/' && ch != 'b' && ch != 'f' && ch != 'n' && ch != 'r' && ch != 't') throw new IOException("escape"); } } }
        /**
         * Follows the JSON number grammar: optional minus, then 0 or a digit run starting 1 to 9,
         * then an optional fraction and exponent each needing a digit; "1." fails here, while "01"
         * reads 0 and fails at the caller on 1.
         */
        void number() throws IOException { if (raw() == '-') next(); if (raw() == '0') next(); else if (raw() >= '1' && raw() <= '9') digits(); else throw new IOException("number"); if (raw() == '.') { next(); if (raw() < '0' || raw() > '9') throw new IOException("fraction"); digits(); } if (raw() == 'e' || raw() == 'E') { next(); if (raw() == '+' || raw() == '-') next(); if (raw() < '0' || raw() > '9') throw new IOException("exponent"); digits(); } }
        void digits() throws IOException { while (raw() >= '0' && raw() <= '9') next(); }
    }
}
