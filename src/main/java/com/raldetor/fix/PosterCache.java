/*
 * Runs one low-priority background thread that shrinks oversized portrait images in the app's
 * libCachedImageData cache folder. start reads the tuning once and launches loop. loop waits 20s,
 * logs one stats summary, then calls pass every 30s. pass walks the folder and skips files already
 * checked at the same modified time or written in the last 5s. It waits until key input has gone
 * idle (lastKeyAt, fed by touched), then hands each file to shrinkOne. shrinkOne downsamples the
 * image, re-encodes it as JPEG into a dot-prefixed temp file and renames that over the original
 * only when it is smaller.
 */
package com.raldetor.fix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Shrinks oversized portrait posters in the image cache folder on disk. Each
 * file is decoded down to a target width, re-encoded as JPEG and written back
 * under the same name, but only when the result is smaller.
 *
 * Tuning:
 *   posters=0      pause it
 *   posterw=480    target width in px (clamped to 240..1000)
 */
public final class PosterCache {
    private static final String TAG = "KaserPosters";

    static final long FIRST_DELAY_MS = 20_000;
    static final long PASS_INTERVAL_MS = 30_000;
    static final long IDLE_MS = 4_000;
    /**
     * Only used multiplied by four in pass, so one pass examines at most 240 files.
     */
    static final int MAX_PER_PASS = 60;
    static final int DEFAULT_TARGET_W = 480;

    private PosterCache() {
    }

    // time of the last key press; passes wait until input has been idle
    private static volatile long lastKeyAt;

    /**
     * May be called from any thread; the volatile write lets waitIdle on the worker thread see the
     * newest time.
     */
    public static void touched() {
        lastKeyAt = SystemClock.uptimeMillis();
    }

    // file name -> last modified time when the file was last checked
    private static final HashMap<String, Long> CHECKED = new HashMap<String, Long>();

    /**
     * Set once by start so later calls return early; the thread is never started twice from
     * sequential calls.
     */
    private static volatile boolean started;

    public static void start(final android.content.Context context) {
        if (started || context == null) return;
        started = true;
        final File dir = new File(context.getCacheDir(), "libCachedImageData");
        // Only the exact value "0" pauses shrinking; the thread still starts and still logs stats.
        final boolean shrink = !"0".equals(Tuning.prop("posters"));
        int w = DEFAULT_TARGET_W;
        try {
            String s = Tuning.prop("posterw");
            // A blank value keeps the default, and a non-numeric one lands in the catch with the
            // default unchanged.
            if (!s.isEmpty()) w = Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
        }
        // Example: posterw=2000 gives 1000, posterw=100 gives 240.
        final int target = Math.max(240, Math.min(1000, w));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // 19 is the lowest thread priority; a failure to set it is ignored and the loop
                // runs anyway.
                try { android.os.Process.setThreadPriority(19); } catch (Throwable ignored) {}
                loop(dir, shrink, target);
            }
        }, TAG);
        // Daemon, so this endless loop never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }


    private static void loop(File dir, boolean shrink, int target) {
        sleep(FIRST_DELAY_MS);
        boolean counted = false;
        while (true) {
            try {
                // Stats are logged once per process, even when shrinking is paused.
                if (!counted) {
                    stats(dir);
                    counted = true;
                }
                if (shrink) pass(dir, target);
            } catch (Throwable t) {
                Log.w(TAG, "pass failed " + t.getClass().getSimpleName());
            }
            sleep(PASS_INTERVAL_MS);
        }
    }


    private static void waitIdle() {
        // Polls once a second. With no key pressed yet (lastKeyAt 0) it returns at once after the
        // first 4s of uptime. Steady key input can hold a pass here indefinitely.
        while (SystemClock.uptimeMillis() - lastKeyAt < IDLE_MS) {
            sleep(1000);
        }
    }


    private static void pass(File dir, int target) {
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist yet; the next pass tries again.
        if (files == null) return;
        int shrunk = 0;
        long saved = 0;
        int scanned = 0;
        for (File f : files) {
            // Skips the temp files shrinkOne writes, including any left behind after a failed
            // rename.
            if (!f.isFile() || f.getName().startsWith(".kaser")) continue;
            long mtime = f.lastModified();
            Long seen = CHECKED.get(f.getName());
            // An unchanged modified time means the file was already handled, whether or not it was
            // shrunk.
            if (seen != null && seen == mtime) continue;
            // a file written this instant is the app filling the cache on
            // its own behalf; never race it
            if (System.currentTimeMillis() - mtime < 5000) continue;
            // Counts files examined, not files shrunk, so the cap at the end bounds work even when
            // nothing shrinks.
            scanned++;
            waitIdle();
            long before = f.length();
            if (shrinkOne(f, target)) {
                shrunk++;
                saved += before - f.length();
            }
            // Records the time after shrinking, so the rewritten file is not picked up again next
            // pass.
            CHECKED.put(f.getName(), f.lastModified());
            if (scanned >= MAX_PER_PASS * 4) break;
        }
        // once the map grows large it is dropped and files are checked again
        if (CHECKED.size() > 20000) CHECKED.clear();
        if (scanned > 0) {
            Log.i(TAG, "pass: checked=" + scanned + " shrunk=" + shrunk + " savedKB=" + (saved / 1024));
        }
    }


    static boolean shrinkOne(File file, int target) {
        // read bounds only
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        int w = opts.outWidth, h = opts.outHeight;
        // only portraits, only clearly oversized ones — keeps the heuristic
        // from touching landscape banners and anything already near target
        if (w <= 0 || h <= 0 || h < 1.2f * w || w <= 1.15f * target) return false;
        String mime = opts.outMimeType;
        if (mime == null || (!mime.equals("image/jpeg") && !mime.equals("image/webp")
                && !mime.equals("image/png"))) return false;

        BitmapFactory.Options dec = new BitmapFactory.Options();
        int sample = 1;
        while (w / (sample * 2) >= target) sample *= 2; // power of two only
        dec.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeFile(file.getPath(), dec);
        if (src == null) return false;

        Bitmap out = null;
        try {
            // alpha cannot be written back as jpeg — leave those alone
            // rather than flatten them
            if (src.hasAlpha() && !"image/jpeg".equals(mime)) return false;
            // Keeps the aspect ratio: a 500x750 decode gives outH 720.
            int outH = Math.round(src.getHeight() * ((float) target) / src.getWidth());
            // When the decode is already at or below target width, src itself is re-encoded
            // unscaled.
            out = src.getWidth() > target
                    ? Bitmap.createScaledBitmap(src, target, outH, true) : src;
            // Same folder, so the rename stays on one filesystem; the prefix matches the skip in
            // pass.
            File tmp = new File(file.getParentFile(), ".kaser_" + file.getName());
            FileOutputStream fos = new FileOutputStream(tmp);
            boolean ok;
            try {
                ok = out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                // Syncs before the rename so the renamed file's bytes are on disk.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // The temp file replaces the original only if encoding succeeded and it is non-empty
            // and strictly smaller. Otherwise it is deleted and the original is left untouched.
            if (!ok || tmp.length() <= 0 || tmp.length() >= file.length()
                    || !tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The scaled copy is recycled only when distinct from src; src is recycled on every
            // exit after a successful decode, including the alpha early return.
            if (out != null && out != src) out.recycle();
            src.recycle();
        }
    }


    /**
     * Logs a one-time summary: file count, total MB, and the portrait share among up to 40 files
     * that decode. The first 25 dimensions are listed. Files whose bounds do not decode do not
     * count toward the sample.
     */
    private static void stats(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            Log.i(TAG, "no cache dir yet");
            return;
        }
        int count = 0, portrait = 0, sampled = 0;
        long bytes = 0;
        StringBuilder dims = new StringBuilder();
        for (File f : files) {
            if (!f.isFile()) continue;
            count++;
            bytes += f.length();
            if (sampled < 40) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), o);
                if (o.outWidth > 0) {
                    sampled++;
                    if (o.outHeight > 1.2f * o.outWidth) portrait++;
                    if (sampled <= 25) dims.append(o.outWidth).append('x').append(o.outHeight).append(' ');
                }
            }
        }
        Log.i(TAG, "cache files=" + count + " sizeMB=" + (bytes / (1024 * 1024))
                + " sampledPortrait=" + portrait + "/" + sampled + " dims=" + dims);
    }

    /**
     * Interrupts are swallowed, so interrupting the thread does not end loop.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
