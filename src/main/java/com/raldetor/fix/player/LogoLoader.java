/*
 * Loads remote images into ImageViews on a background pool, decoding them small and caching them
 * by URL. load binds a view to a Request and then does one of three things: serves the image from
 * CACHE, shows the fallback for a recent failure, or queues the download. Views asking for the
 * same URL join one Request as weak waiters. The worker fetches and then posts finish to the main
 * looper, which records the result and updates each waiter still bound to that Request. IN_FLIGHT,
 * VIEW_REQUEST and FAILED have no locking and are touched only in load, detach and finish.
 */
package com.raldetor.fix.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class LogoLoader {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * 8 << 20 is an 8 MiB budget counted in bytes by sizeOf; a 256x256 RGB_565 bitmap takes 131072
     * bytes, so about 64 fit.
     */
    private static final int CACHE_BYTES = 8 << 20;
    private static final int MAX_DOWNLOAD = 3 << 20;
    private static final int MIN_TARGET_PX = 160;
    private static final int MAX_TARGET_PX = 256;
    /**
     * When FAILED reaches this size, finish clears it entirely before recording the next failure.
     */
    private static final int MAX_FAILURES = 4096;

    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(CACHE_BYTES) {
                @Override protected int sizeOf(String k, Bitmap v) {
                    return v.getByteCount();
                }
            };

    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            3, 3, 30, TimeUnit.SECONDS,
            new java.util.concurrent.LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger();
                @Override public Thread newThread(final Runnable r) {
                    Thread t = new Thread(new Runnable() {
                        @Override public void run() {
                            // Priority is set from inside the new thread because setThreadPriority
                            // applies to the calling thread; a failure there is ignored and the
                            // task still runs.
                            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); }
                            catch (Throwable ignored) {}
                            r.run();
                        }
                    }, "KaserLogo-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
    private static final HashMap<String, Request> IN_FLIGHT = new HashMap<>();
    /**
     * Weak keys let discarded views drop out; the value is the Request the view currently waits
     * on.
     */
    private static final WeakHashMap<ImageView, Request> VIEW_REQUEST = new WeakHashMap<>();
    /**
     * A failed URL shows the fallback for ten minutes (600000 ms of uptime) before it is retried.
     */
    private static final long FAILURE_TTL_MS = 10 * 60 * 1000L;
    private static final HashMap<String, Long> FAILED = new HashMap<>();

    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 8000;

    private LogoLoader() {}

    static {
        // Idle core threads exit after the 30 second keep-alive.
        POOL.allowCoreThreadTimeOut(true);
    }

    public static void load(final String url, final ImageView target, final int fallbackRes) {
        // Unbinding first means a recycled view never receives an earlier URL's image.
        detach(target);

        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            target.setImageBitmap(cached);
            return;
        }

        Long failedAt = FAILED.get(url);
        if (failedAt != null) {
            if (SystemClock.uptimeMillis() - failedAt < FAILURE_TTL_MS) {
                target.setImageResource(fallbackRes);
                return;
            }
            FAILED.remove(url);
        }

        target.setImageDrawable(null);

        Request req = IN_FLIGHT.get(url);
        if (req == null) {
            // The first view's size sets the decode target; views that join later can only raise
            // it.
            req = new Request(url, targetSize(target), fallbackRes);
            IN_FLIGHT.put(url, req);
            req.waiters.add(new WeakReference<ImageView>(target));
            VIEW_REQUEST.put(target, req);
            try {
                POOL.execute(req);
            } catch (RuntimeException e) {
                IN_FLIGHT.remove(url);
                VIEW_REQUEST.remove(target);
                target.setImageResource(fallbackRes);
            }
        } else {
            int wanted = targetSize(target);
            // target is volatile because the worker reads it while the main thread may raise it,
            // for example from 160 to 256.
            if (wanted > req.target) req.target = wanted;
            req.waiters.add(new WeakReference<ImageView>(target));
            VIEW_REQUEST.put(target, req);
        }
    }

    /**
     * A Request is cancelled only when nobody waits on it and it is still QUEUED. This
     * compareAndSet races with run's QUEUED to RUNNING step, so exactly one of them wins.
     */
    private static void detach(ImageView view) {
        Request old = VIEW_REQUEST.remove(view);
        if (old == null) return;
        Iterator<WeakReference<ImageView>> it = old.waiters.iterator();
        while (it.hasNext()) {
            ImageView w = it.next().get();
            if (w == null || w == view) it.remove();
        }
        if (old.waiters.isEmpty() && old.state.compareAndSet(Request.QUEUED, Request.CANCELLED)) {
            POOL.remove(old);
            if (IN_FLIGHT.get(old.url) == old) IN_FLIGHT.remove(old.url);
        }
    }

    /**
     * Uses the larger layout dimension, then the measured size, then 160, and clamps the result to
     * 160..256. MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the next
     * choice. A 100 px view gives 160 and a 400 px view gives 256.
     */
    private static int targetSize(ImageView v) {
        int side = 0;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) side = Math.max(lp.width, lp.height);
        if (side <= 0) side = Math.max(v.getWidth(), v.getHeight());
        if (side <= 0) side = MIN_TARGET_PX;
        return Math.max(MIN_TARGET_PX, Math.min(MAX_TARGET_PX, side));
    }

    /**
     * One download shared by every waiting view; state moves from QUEUED to either RUNNING or
     * CANCELLED, never both.
     */
    private static final class Request implements Runnable {
        static final int QUEUED = 0, RUNNING = 1, CANCELLED = 2;
        final String url;
        volatile int target;
        final int fallbackRes;
        final ArrayList<WeakReference<ImageView>> waiters = new ArrayList<>(2);
        final AtomicInteger state = new AtomicInteger(QUEUED);

        Request(String url, int target, int fallbackRes) {
            this.url = url;
            this.target = target;
            this.fallbackRes = fallbackRes;
        }

        @Override
        public void run() {
            if (!state.compareAndSet(QUEUED, RUNNING)) return;
            Bitmap bmp = null;
            try {
                bmp = fetch(url, target);
            } catch (Throwable ignored) {
            }
            final Bitmap result = bmp;
            MAIN.post(new Runnable() {
                @Override public void run() { finish(Request.this, result); }
            });
        }
    }

    /**
     * Drops the IN_FLIGHT entry only if it is still this Request, because a newer Request may have
     * replaced a cancelled one. A view is updated only while VIEW_REQUEST still maps it here and
     * its tag equals the URL. Otherwise it is just unbound.
     */
    private static void finish(Request req, Bitmap bmp) {
        if (IN_FLIGHT.get(req.url) == req) IN_FLIGHT.remove(req.url);
        if (bmp != null) {
            CACHE.put(req.url, bmp);
            FAILED.remove(req.url);
        } else {
            if (FAILED.size() >= MAX_FAILURES) FAILED.clear();
            FAILED.put(req.url, SystemClock.uptimeMillis());
        }
        for (WeakReference<ImageView> ref : req.waiters) {
            ImageView v = ref.get();
            if (v == null) continue;
            if (VIEW_REQUEST.get(v) != req) continue;
            VIEW_REQUEST.remove(v);
            if (!req.url.equals(v.getTag())) continue;
            if (bmp != null) v.setImageBitmap(bmp);
            else v.setImageResource(req.fallbackRes);
        }
        req.waiters.clear();
    }

    /**
     * Returns null on a non-2xx status, an empty or over-limit body, or bytes whose bounds cannot
     * be decoded.
     */
    private static Bitmap fetch(String source, int decodeTarget) throws java.io.IOException {
        java.net.URLConnection conn = new java.net.URL(source).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                java.io.InputStream err = http.getErrorStream();
                if (err != null) err.close();
                return null;
            }
        }
        byte[] raw;
        InputStream in = conn.getInputStream();
        try {
            raw = readAll(in);
        } finally {
            in.close();
        }
        if (raw == null || raw.length == 0) return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        // Doubles the sample while halving the long edge still meets the target; a 1000 px edge
        // with target 256 stops at sample 2, decoding to 500 px.
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        while (longEdge / (sample * 2) >= decodeTarget) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
    }

    /**
     * Returns null as soon as the running total passes MAX_DOWNLOAD; the caller's finally closes
     * the stream.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(16 * 1024);
        byte[] buf = new byte[16 * 1024];
        int total = 0, n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > MAX_DOWNLOAD) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
