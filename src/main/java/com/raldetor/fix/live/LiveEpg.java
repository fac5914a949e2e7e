/*
 * Shows the programme on air and the one after it for the channel selected on the player's channel
 * bar, as two text lines and a progress bar placed beside that bar. attach schedules a Bar on the
 * main thread. Each one-second tick reads the selected label by reflection, maps it to a numeric
 * stream id and reads CACHE. When the entry is missing or stale it calls request, which fetches
 * the short guide on the single NET thread and stores the result. CACHE and LOADING are shared by
 * the main and network threads and are only touched under their own locks. An opt-in probe logs
 * how much guide data the server offers.
 */
package com.raldetor.fix.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Inline current/next programme per channel on the player's channel bar.
 * The data comes from the Xtream short-EPG endpoint per channel on a background
 * thread and is cached; a ticker updates the two lines every second.
 */
public final class LiveEpg {

    private static final String TAG = "KaserEpg";
    /**
     * Unicode bidirectional isolate marks. They keep the time range left-to-right and let the
     * title pick its own direction, even when the labels are Arabic.
     */
    private static final String LRI = "\u2066";
    private static final String FSI = "\u2068";
    private static final String PDI = "\u2069";

    /**
     * A non-empty guide is refetched after 15 minutes at most. An empty one, whether from a failed
     * or empty fetch, is retried after 2 minutes.
     */
    private static final long MAX_AGE_MS = 15L * 60L * 1000L;
    private static final long FAIL_RETRY_MS = 2L * 60L * 1000L;
    private static final long TICK_MS = 1000L;

    /**
     * All UI work and the Bar ticker run on the main looper through this handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker serialises every network call, so guide fetches and the probe never run in
     * parallel.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    /**
     * Maps stream id to its last fetched Guide and is guarded by its own monitor. It is read on
     * the main thread and written on NET.
     */
    private static final Map<Long, Guide> CACHE = new HashMap<>();
    /**
     * Holds the stream ids whose fetch is queued or running, so repeated ticks do not enqueue
     * duplicates.
     */
    private static final Set<Long> LOADING = new HashSet<>();
    /**
     * The formatter is shared across threads, and SimpleDateFormat is not thread-safe, so time()
     * locks it. Times are formatted in the device's default time zone.
     */
    private static final java.text.SimpleDateFormat HM =
            new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT);

    private LiveEpg() {}

    /**
     * Takes epoch seconds, as stored in Prog, and converts them to milliseconds for Date.
     */
    private static String time(long epochSeconds) {
        synchronized (HM) {
            return HM.format(new java.util.Date(epochSeconds * 1000L));
        }
    }

    static final class Prog {
        final String title;
        /**
         * start and stop are epoch seconds taken from the guide rows. fetch keeps only rows where
         * stop > start > 0.
         */
        final long start;
        final long stop;

        Prog(String title, long start, long stop) {
            this.title = title;
            this.start = start;
            this.stop = stop;
        }
    }

    static final class Guide {
        /**
         * at is the wall-clock millisecond time of the fetch, used by stale() to age the entry.
         * items are sorted by start.
         */
        final long at;
        final List<Prog> items;

        Guide(long at, List<Prog> items) {
            this.at = at;
            this.items = items;
        }
    }

    /**
     * Decides whether tick should trigger a refetch. It returns true when the empty entry is older
     * than FAIL_RETRY_MS, when the entry is older than MAX_AGE_MS, when now is past the last
     * programme, when nothing is on air, or when the current programme is the last item, which
     * would leave the Next line empty. For example, with four items where the fourth is airing,
     * idx equals size-1 and the guide is refetched early.
     */
    private static boolean stale(Guide guide, long now) {
        // An empty list is how failures are cached, so only the shorter retry delay applies.
        if (guide.items.isEmpty()) return now - guide.at > FAIL_RETRY_MS;
        if (now - guide.at > MAX_AGE_MS) return true;
        long t = now / 1000L;
        Prog last = guide.items.get(guide.items.size() - 1);
        int idx = -1;
        for (int i = 0; i < guide.items.size(); i++) {
            Prog p = guide.items.get(i);
            if (p.start <= t && t < p.stop) { idx = i; break; }
        }
        return t >= last.stop || idx < 0 || idx == guide.items.size() - 1;
    }
    /**
     * Asks an optional localization class by reflection whether Arabic is active. If the class or
     * method is absent, or the call fails, it falls back to the default locale's language code.
     */
    static boolean arabic(Context c) {
        try {
            Object value = Class.forName("com.veltavia.syrotec.KaserLoginLocale")
                    .getMethod("arabic", Context.class)
                    .invoke(null, c);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignored) {
            return Locale.getDefault().getLanguage().startsWith("ar");
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        return owner.getClass().getField(name).get(owner);
    }

    @SuppressWarnings("unchecked")
    private static long channelOnBar(Activity activity, String selected) throws Exception {
        List<String> urls = (List<String>) field(activity, "channels");
        List<String> names = (List<String>) field(activity, "channelNames");
        if (urls == null || names == null) return -1L;

        int index = -1;
        int split = selected.indexOf(" | ");
        // A separator at position 0, or none at all, leaves index at -1, so the method returns -1.
        if (split > 0) {
            int number = 0;
            boolean hasNumber = false;
            for (int i = 0; i < split; i++) {
                // Characters before the separator that are not digits 0-9 are skipped, so padding
                // or prefixes around the number do not break parsing.
                int digit = Character.getNumericValue(selected.charAt(i));
                if (digit >= 0 && digit <= 9) {
                    number = number * 10 + digit;
                    hasNumber = true;
                }
            }
            String name = selected.substring(split + 3);
            // The number is trusted only when its slot holds the same name. This guards against
            // the list order not matching the displayed numbering, and duplicate names resolve to
            // the first match.
            if (hasNumber && number >= 1 && number <= names.size()
                    && name.equals(names.get(number - 1))) {
                index = number - 1;
            } else {
                index = names.indexOf(name);
            }
        }
        if (index < 0 || index >= urls.size()) return -1L;

        String url = urls.get(index);
        int slash = url.lastIndexOf('/');
        int dot = url.lastIndexOf('.');
        // The id is taken between the last slash and the last dot. A URL without an extension
        // after its last slash gives -1.
        if (slash < 0 || dot <= slash) return -1L;
        try {
            return Long.parseLong(url.substring(slash + 1, dot));
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Queues a background fetch for one stream unless the catalog is not ready or the same id is
     * already in flight. Success and failure both end with a Guide in CACHE, and a failure stores
     * an empty list so stale() retries after two minutes. The id is removed from LOADING only
     * after the cache write, so a tick cannot request again between the two steps.
     */
    private static void request(long streamId) {
        LiveCatalog.Data data = LiveCatalog.ready();
        if (data == null) return;
        synchronized (LOADING) {
            if (!LOADING.add(streamId)) return;
        }
        NET.execute(new Runnable() {
            @Override
            public void run() {
                List<Prog> items = new ArrayList<>();
                long t0 = SystemClock.uptimeMillis();
                try {
                    items = fetch(data.prefix, streamId);
                    Log.i(TAG, "guide: programmes=" + items.size()
                            + " ms=" + (SystemClock.uptimeMillis() - t0));
                } catch (Throwable t) {
                    Log.w(TAG, "guide unavailable: " + t.getClass().getSimpleName());
                }
                synchronized (CACHE) {
                    // The cache is bounded by clearing it entirely once it exceeds 300 entries,
                    // rather than evicting single ids.
                    if (CACHE.size() > 300) CACHE.clear();
                    CACHE.put(streamId, new Guide(System.currentTimeMillis(), items));
                }
                synchronized (LOADING) { LOADING.remove(streamId); }
                // Runs the one-time probe on this same NET thread, so any guide requests queued
                // behind it wait until the probe finishes.
                sample(data);
            }
        });
    }

    /**
     * sampled is only read and written on the NET thread. probeId is volatile because tick reads
     * it on the main thread.
     */
    private static boolean sampled;
    private static volatile long probeId = -1L;

    /**
     * When the "epgprobe" property is "1", it runs once per process and fetches the short guide
     * for up to 40 channels spread evenly over the catalog. It logs how many returned programmes,
     * then runs the XMLTV and stream-list probes. The first channel with data becomes probeId,
     * which tick can force onto the bar.
     */
    private static void sample(LiveCatalog.Data data) {
        if (sampled || !"1".equals(com.raldetor.fix.Tuning.prop("epgprobe"))) return;
        sampled = true;
        int n = Math.min(40, data.ids.length);
        int hit = 0;
        StringBuilder example = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // Even spacing over the id array: with 1000 ids and n=40 the indexes are 0, 25, 50, up
            // to 975.
            int idx = (int) ((long) i * data.ids.length / n);
            try {
                List<Prog> got = fetch(data.prefix, data.ids[idx]);
                if (!got.isEmpty()) {
                    hit++;
                    if (probeId < 0) probeId = data.ids[idx];
                    if (hit <= 5) {
                        example.append(data.names[idx]).append(" ; ");
                    }
                }
            } catch (Throwable ignored) {
                // already counted by absence
            }
        }
        Log.i(TAG, "probe: sample=" + n + " withGuide=" + hit + " e.g. " + example);

        try {
            probeXmltv(data.prefix);
        } catch (Throwable t) {
            Log.i(TAG, "probe xmltv: " + t.getClass().getSimpleName());
        }
        try {
            probeStreams(data.prefix);
        } catch (Throwable t) {
            Log.i(TAG, "probe streams: " + t.getClass().getSimpleName());
        }
    }

    private static HttpURLConnection open(String prefix, String suffix) throws Exception {
        int live = prefix.lastIndexOf("/live/");
        String origin = prefix.substring(0, live);
        String[] np = prefix.substring(live + 6).split("/");
        URL url = new URL(origin + suffix
                .replace("{U}", np[0]).replace("{P}", np[1]));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /**
     * Downloads the full XMLTV document and streams through it with a pull parser, counting
     * channel and programme elements and programmes airing now. It also counts catalog names that
     * match a guide display-name after norm(). It only logs and stores nothing.
     */
    private static void probeXmltv(String prefix) throws Exception {
        long t0 = SystemClock.uptimeMillis();
        HttpURLConnection conn = open(prefix, "/xmltv.php?username={U}&password={P}");
        try {
            int http = conn.getResponseCode();
            Log.i(TAG, "probe xmltv: http=" + http
                    + " len=" + conn.getContentLengthLong()
                    + " type=" + conn.getContentType());
            if (http != 200) return;

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(conn.getInputStream(), null);
            Set<String> channels = new HashSet<>();
            int programmes = 0;
            int channelElements = 0;
            int runningNow = 0;
            java.text.SimpleDateFormat xf =
                    new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.ROOT);
            long now = System.currentTimeMillis();
            Set<String> names = new HashSet<>();
            StringBuilder nameSample = new StringBuilder();
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("display-name".equals(tag)) {
                        // nextText() consumes the element's text and end tag, so the loop resumes
                        // after the display-name element.
                        String s = parser.nextText();
                        names.add(norm(s));
                        if (nameSample.length() < 600) nameSample.append(s).append(" ; ");
                    }
                    if ("channel".equals(tag)) channelElements++;
                    if ("programme".equals(tag)) {
                        programmes++;
                        try {
                            // Dates are parsed as fourteen digits followed by a zone offset. A
                            // missing or unparsable attribute throws and that programme is skipped
                            // from the running-now count.
                            long s = xf.parse(parser.getAttributeValue(null, "start")).getTime();
                            long e = xf.parse(parser.getAttributeValue(null, "stop")).getTime();
                            if (s <= now && now < e) {
                                runningNow++;
                                channels.add(parser.getAttributeValue(null, "channel"));
                            }
                        } catch (Throwable ignored) {
                            // malformed date, skip
                        }
                    }
                    // The time limit is checked only on start tags, so a long stretch without tags
                    // can run past 90 seconds before the loop stops.
                    if (SystemClock.uptimeMillis() - t0 > 90000L) {
                        Log.i(TAG, "probe xmltv: stopped at 90s");
                        break;
                    }
                }
                event = parser.next();
            }
            Log.i(TAG, "probe xmltv: channels=" + channelElements
                    + " programmes=" + programmes
                    + " runningNow=" + runningNow
                    + " channelsWithNow=" + channels.size()
                    + " ms=" + (SystemClock.uptimeMillis() - t0));

            Log.i(TAG, "probe xmltv names: " + nameSample);
            // Count catalog channels whose normalized name appears among the guide's display names
            LiveCatalog.Data data = LiveCatalog.ready();
            if (data != null) {
                int matched = 0;
                StringBuilder hits = new StringBuilder();
                for (String name : data.names) {
                    if (names.contains(norm(name))) {
                        matched++;
                        if (hits.length() < 400) hits.append(name).append(" ; ");
                    }
                }
                Log.i(TAG, "probe xmltv: catalogMatchesByName=" + matched + " e.g. " + hits);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Normalises a channel name for loose matching. It lowercases the name, drops a short prefix
     * of up to four characters before ':' or '|', removes quality and timeshift tokens, then keeps
     * only letters and digits. Example: "UK: Sky Sports HD" becomes "skysports". Math.max picks
     * whichever separator exists, since a missing one is -1.
     */
    static String norm(String s) {
        String t = s.toLowerCase(java.util.Locale.ROOT);
        int cut = Math.max(t.indexOf(':'), t.indexOf('|'));
        if (cut > 0 && cut <= 4) t = t.substring(cut + 1);
        t = t.replaceAll("\\b(fhd|uhd|hd|sd|4k|hevc|h265|1080p|720p|backup)\\b|(\\+\\d+|-\\d+ hours?)\\b", " ");
        return t.replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * Reads the live stream list with a streaming JSON reader and counts entries whose
     * epg_channel_id is a non-blank string, without holding the whole list in memory.
     */
    private static void probeStreams(String prefix) throws Exception {
        long t0 = SystemClock.uptimeMillis();
        HttpURLConnection conn = open(prefix,
                "/player_api.php?username={U}&password={P}&action=get_live_streams");
        try {
            android.util.JsonReader reader = new android.util.JsonReader(new java.io.InputStreamReader(
                    conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
            reader.beginArray();
            int total = 0;
            int withEpg = 0;
            while (reader.hasNext()) {
                total++;
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("epg_channel_id".equals(reader.nextName())
                            && reader.peek() == android.util.JsonToken.STRING) {
                        if (!reader.nextString().trim().isEmpty()) withEpg++;
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            Log.i(TAG, "probe streams: total=" + total + " withEpgId=" + withEpg
                    + " ms=" + (SystemClock.uptimeMillis() - t0));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Fetches the short guide for one stream, limited to four rows, and returns the valid
     * programmes sorted by start. It throws on a malformed prefix, a non-200 status, a body over
     * 512 KiB or invalid JSON. A missing "epg_listings" array returns an empty list.
     */
    static List<Prog> fetch(String prefix, long streamId) throws Exception {
        int live = prefix.lastIndexOf("/live/");
        if (live < 0) throw new IllegalStateException("prefix");
        String origin = prefix.substring(0, live);
        String[] np = prefix.substring(live + 6).split("/");
        if (np.length < 2) throw new IllegalStateException("account");
        URL url = new URL(origin
                + "/player_api.php?username=" + np[0] + "&password=" + np[1]
                + "&action=get_short_epg&stream_id=" + streamId + "&limit=4");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(6000);
        conn.setInstanceFollowRedirects(true);
        try {
            if (conn.getResponseCode() != 200) {
                throw new IllegalStateException("http " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                    // Caps the body in memory. The check runs after each write, so the buffer can
                    // overshoot the limit by up to one 8 KiB chunk before throwing.
                    if (body.size() > 512 * 1024) throw new IllegalStateException("size");
                }
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONArray rows = root.optJSONArray("epg_listings");
            List<Prog> out = new ArrayList<>();
            if (rows == null) {
                if ("1".equals(com.raldetor.fix.Tuning.prop("epgprobe"))) {
                    StringBuilder keys = new StringBuilder();
                    java.util.Iterator<String> it = root.keys();
                    while (it.hasNext()) keys.append(it.next()).append(',');
                    Log.i(TAG, "probe: no listings, top keys=" + keys);
                }
                return out;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null) continue;
                long start = r.optLong("start_timestamp", 0L);
                long stop = r.optLong("stop_timestamp", 0L);
                // Rows with missing, zero or inverted timestamps are dropped, so every Prog has
                // stop > start > 0, which render's span relies on.
                if (start <= 0 || stop <= start) continue;
                String title = decode(r.optString("title", ""));
                if (title.isEmpty()) continue;
                out.add(new Prog(title, start, stop));
            }
            if (out.isEmpty() && "1".equals(com.raldetor.fix.Tuning.prop("epgprobe"))) {
                StringBuilder keys = new StringBuilder();
                JSONObject probe = rows.length() > 0 ? rows.optJSONObject(0) : null;
                if (probe != null) {
                    java.util.Iterator<String> it = probe.keys();
                    while (it.hasNext()) keys.append(it.next()).append(',');
                }
                Log.i(TAG, "probe: raw=" + rows.length() + " keys=" + keys);
            }
            // stale() and render() scan in list order and treat the item after the current one as
            // Next, so the order must be by start time.
            Collections.sort(out, (a, b) -> Long.compare(a.start, b.start));
            return out;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Titles are expected to be Base64-encoded UTF-8. Whitespace runs are collapsed to one space.
     * Input Base64 rejects falls back to the raw trimmed text.
     */
    private static String decode(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8)
                    .trim().replaceAll("\\s+", " ");
        } catch (IllegalArgumentException ex) {
            return encoded.trim();
        }
    }

    /**
     * A self-rescheduling main-thread ticker bound to one activity. It builds its views lazily on
     * the first tick that finds the bar visible. It remembers the channel and the text last shown
     * so that text is only rewritten on change.
     */
    private static final class Bar implements Runnable {

        /**
         * Held weakly so the pending callback does not keep a finished activity alive. The loop
         * stops once the reference clears.
         */
        final WeakReference<Activity> owner;
        LinearLayout box;
        TextView now;
        TextView next;
        ProgressBar progress;
        /**
         * shownKey stores the title+start pair last drawn. Resetting it to "" forces the next
         * render to rewrite both lines.
         */
        String shownKey = "";
        long channel = -1L;

        Bar(Activity activity) {
            this.owner = new WeakReference<>(activity);
        }

        /**
         * Any failure inside tick is logged and the loop still reschedules, so one bad frame does
         * not stop updates. The loop ends only when the activity is gone, finishing or destroyed.
         */
        @Override
        public void run() {
            Activity activity = owner.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                tick(activity);
            } catch (Throwable t) {
                Log.w(TAG, "tick " + t.getClass().getSimpleName());
            }
            MAIN.postDelayed(this, TICK_MS);
        }

        /**
         * Reads the bar and its label by reflection and returns silently while they are missing or
         * hidden. A channel change clears shownKey. A missing or stale guide triggers request
         * while the cached, possibly stale, guide is still rendered so the bar is not blanked
         * during refetch.
         */
        private void tick(Activity a) throws Exception {
            Object h = field(a, "liveOverlay");
            if (h == null) return;
            TextView label = (TextView) field(h, "headerText");
            View bar = (View) field(h, "infoPanel");
            if (label == null || bar == null || bar.getVisibility() != View.VISIBLE) return;
            if (box == null && !attach(a, label)) return;

            long id = channelOnBar(a, String.valueOf(label.getText()));
            // Debug override: with "epgforce" set to "1" and a probe hit recorded, the probed
            // channel is shown regardless of the selection.
            if (probeId > 0 && "1".equals(com.raldetor.fix.Tuning.prop("epgforce"))) id = probeId;
            if (id != channel) {
                channel = id;
                shownKey = "";
            }
            if (id <= 0) {
                box.setVisibility(View.GONE);
                return;
            }
            Guide guide;
            synchronized (CACHE) { guide = CACHE.get(id); }
            long now = System.currentTimeMillis();
            if (guide == null || stale(guide, now)) request(id);
            render(guide, now);
        }

        /**
         * Needs the label's grandparent to be a horizontal LinearLayout. Otherwise it returns
         * false and tick retries on the next second. The new box is inserted right after the
         * label's parent with weight 1, so it takes the remaining width. Sizes scale from the
         * label's text size: for 40px, Now is 24px, Next 19.2px, padding 36px, the bar 5px tall
         * with 7px margins.
         */
        private boolean attach(Activity a, TextView label) {
            if (!(label.getParent() instanceof View)) return false;
            View parent = (View) label.getParent();
            if (!(parent.getParent() instanceof LinearLayout)) return false;
            LinearLayout stripe = (LinearLayout) parent.getParent();
            if (stripe.getOrientation() != LinearLayout.HORIZONTAL) return false;

            float base = label.getTextSize();
            box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            int side = Math.round(base * 0.9f);
            box.setPadding(side, 0, side, 0);

            now = text(a, base * 0.60f, 0xFFFFFFFF);
            next = text(a, base * 0.48f, 0xFFB8BDC7);
            progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            // Progress is kept in thousandths so render can set per-mille values.
            progress.setMax(1000);
            progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFE50914));
            progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0x55FFFFFF));

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            box.addView(now, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    -1, Math.max(4, Math.round(base * 0.12f)));
            barLp.topMargin = Math.round(base * 0.18f);
            barLp.bottomMargin = Math.round(base * 0.18f);
            box.addView(progress, barLp);
            box.addView(next, new LinearLayout.LayoutParams(-1, -2));
            // Starts hidden and is shown only once render has something to display.
            box.setVisibility(View.GONE);

            stripe.addView(box, stripe.indexOfChild(parent) + 1,
                    new LinearLayout.LayoutParams(0, -2, 1f));
            return true;
        }

        private TextView text(Context c, float sizePx, int color) {
            TextView v = new TextView(c);
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            v.setTextColor(color);
            v.setSingleLine(true);
            v.setEllipsize(TextUtils.TruncateAt.END);
            // Direction follows the locale, so Arabic labels read right-to-left while the isolate
            // marks keep the times intact.
            v.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            return v;
        }

        /**
         * Finds the programme covering now and the one after it. If nothing is on air, it takes
         * the first upcoming programme as Next only. With neither, the box is hidden. Text is
         * rewritten only when the pair changes, while the progress bar updates every tick.
         */
        private void render(Guide guide, long now) {
            Prog current = null;
            Prog following = null;
            if (guide != null) {
                long t = now / 1000L;
                for (int i = 0; i < guide.items.size(); i++) {
                    Prog p = guide.items.get(i);
                    if (p.start <= t && t < p.stop) {
                        current = p;
                        if (i + 1 < guide.items.size()) following = guide.items.get(i + 1);
                        break;
                    }
                    if (p.start > t) {
                        // No programme on air: show the next one only so the user sees what's coming
                        following = p;
                        break;
                    }
                }
            }
            if (current == null && following == null) {
                box.setVisibility(View.GONE);
                return;
            }
            boolean ar = arabic(box.getContext());
            String key = (current == null ? "" : current.title + current.start)
                    + '|' + (following == null ? "" : following.title + following.start);
            if (!key.equals(shownKey)) {
                shownKey = key;
                this.now.setText(current == null ? ""
                        : (ar ? "الآن  " : "Now  ")
                        + LRI + time(current.start) + " - " + time(current.stop)
                        + PDI + "   " + FSI + current.title + PDI);
                this.now.setVisibility(current == null ? View.GONE : View.VISIBLE);
                next.setText(following == null ? ""
                        : (ar ? "التالي  " : "Next  ")
                        + LRI + time(following.start)
                        + PDI + "   " + FSI + following.title + PDI);
                next.setVisibility(following == null ? View.GONE : View.VISIBLE);
            }
            if (current != null) {
                long span = Math.max(1L, current.stop - current.start);
                // Elapsed share in thousandths, for example 900 seconds into a 3600-second
                // programme gives 250. span is at least 1 to avoid division by zero, and the
                // result is capped at 1000.
                long done = (now / 1000L - current.start) * 1000L / span;
                progress.setProgress((int) Math.min(1000L, done));
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
            box.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for one activity. It does nothing when the "epg" property is "0", otherwise it
     * starts the ticker after half a second.
     */
    static void attach(Activity activity) {
        if ("0".equals(com.raldetor.fix.Tuning.prop("epg"))) return;
        MAIN.postDelayed(new Bar(activity), 500L);
    }
}
