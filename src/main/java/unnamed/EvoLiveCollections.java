/*
 * The live menu's folder loading where the native catalog does not serve a folder (a player the
 * app's Flutter side opened, or the favourites). open shows a folder's channels in the overlay:
 * the rows its Session already holds, or else it loads that folder with up to three folders after
 * it through KaserFixCollections. fetch reads one folder off the main thread from the provider
 * that serves the playing channel (player_api.php get_live_streams for the folder's category, at
 * the origin and account of the channel's /live/<user>/<password>/ URL) and reports on the main
 * thread. A Session names the load in progress (its generation and section, the folder opened);
 * opening another folder makes older batches stop. pendingScope, pendingSection, pendingKey and
 * favoriteQueueDirty are the hand-off markers MobileLiveControlsSwitch clears once a folder switch
 * applies; nothing here sets them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrotec.app.Player4KActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class EvoLiveCollections {
    private static final String TAG = "KaserCollections";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService NET = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "KaserCollections");
        thread.setDaemon(true);
        return thread;
    });
    private static final WeakHashMap<LiveOverlay, Session> SESSIONS = new WeakHashMap<>();
    private static String pendingScope;
    private static String pendingSection;
    private static String pendingKey;

    private EvoLiveCollections() {}

    public static final class Session {
        public int generation;
        public String section;
        boolean favoriteQueueDirty;
        /** The playing channel's URL up to its file name, or null when it is no provider URL. */
        final String prefix;
        final HashMap<String, List<ChannelItem>> folders = new HashMap<>();

        Session(String prefix) {
            this.prefix = prefix;
        }
    }

    public interface Done {
        void done(boolean ok);
    }

    private static Session session(LiveOverlay overlay) {
        return SESSIONS.get(overlay);
    }

    static void open(LiveOverlay overlay, String key) {
        Session session = session(overlay);
        if (session == null) {
            Player4KActivity activity = overlay.activity;
            String url = (String) CollectionsKt.getOrNull(activity.channels, activity.selection.index);
            int live = url == null ? -1 : url.lastIndexOf("/live/");
            session = new Session(live < 0 ? null : url.substring(0, url.lastIndexOf('/') + 1));
            SESSIONS.put(overlay, session);
        }
        List<ChannelItem> rows = session.folders.get(key);
        if (rows != null) {
            overlay.showFolder(key, rows);
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(key);
        for (int i = folder(overlay, key) + 1; i < overlay.folders.size() && ids.size() < 4; i++) {
            String id = String.valueOf(((MapEntry) overlay.folders.get(i)).first);
            if (!session.folders.containsKey(id) && !Intrinsics.areEqual(id, overlay.boundKey)) ids.add(id);
        }
        session.generation++;
        session.section = key;
        Session loading = session;
        KaserFixCollections.load(session, ids, 0, session.generation, key, ok -> {
            List<ChannelItem> loaded = loading.folders.get(key);
            overlay.showFolder(key, loaded != null ? loaded : new ArrayList<ChannelItem>());
        });
    }

    private static int folder(LiveOverlay overlay, String key) {
        for (int i = 0; i < overlay.folders.size(); i++) {
            if (Intrinsics.areEqual(String.valueOf(((MapEntry) overlay.folders.get(i)).first), key)) return i;
        }
        return overlay.folders.size();
    }

    static boolean current(Session session, int generation, String section) {
        return session != null && session.generation == generation && Intrinsics.areEqual(session.section, section);
    }

    static void fetch(Session session, String id, Done done) {
        NET.execute(() -> {
            List<ChannelItem> rows = null;
            try {
                rows = streams(session.prefix, id);
            } catch (Exception e) {
                Log.w(TAG, "folder unavailable: " + e.getClass().getSimpleName());
            }
            List<ChannelItem> loaded = rows;
            MAIN.post(() -> {
                if (loaded != null) session.folders.put(id, loaded);
                done.done(loaded != null);
            });
        });
    }

    /** A folder's channels as the provider lists them: name and logo of each stream. */
    private static List<ChannelItem> streams(String prefix, String category) throws Exception {
        int live = prefix == null ? -1 : prefix.lastIndexOf("/live/");
        if (live < 0) throw new IllegalStateException("prefix");
        String[] account = prefix.substring(live + 6).split("/");
        URL url = new URL(prefix.substring(0, live) + "/player_api.php?username=" + account[0]
                + "&password=" + account[1] + "&action=get_live_streams&category_id="
                + URLEncoder.encode(category, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(6000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("http " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            JSONArray streams = new JSONArray(new String(body.toByteArray(), StandardCharsets.UTF_8));
            ArrayList<ChannelItem> rows = new ArrayList<>(streams.length());
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                rows.add(new ChannelItem(stream.optString("name", ""), stream.optString("stream_icon", "")));
            }
            return rows;
        } finally {
            connection.disconnect();
        }
    }
}
