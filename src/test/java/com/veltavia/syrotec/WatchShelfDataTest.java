/*
 * Checks how WatchShelfData parses watch entries, merges the history, progress and native shelf
 * stores into one newest-first list, decides whether a profile may read them, and builds a stream
 * URL from the active profile. The @Before step selects SCOPE and records 7 as its accepted value,
 * which is the state each read, valid and media call here expects; single tests then change one
 * key.
 */
package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch-history data behind history cards and the live catalog's stream prefix. */
@RunWith(RobolectricTestRunner.class)
public class WatchShelfDataTest {
    /**
     * The shortened "es-0123" below is refused by valid even when it is passed with the accepted
     * value 7.
     */
    private static final String SCOPE = "es-0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    private final SharedPreferences session = app.getSharedPreferences("adam_activation_session", Context.MODE_PRIVATE);

    @Before public void activated() {
        flutter.edit().putString("flutter.active", SCOPE).commit();
        // Passing any number other than this 7, such as 8, is refused.
        session.edit().putLong("accepted." + SCOPE, 7L).commit();
    }

    /**
     * seriesId is fixed at 40 and shows only in episode keys: kind 2 gives "2:40:5", while kind 1
     * gives "1:0:5".
     */
    private static String entry(int kind, long id, String name, String ext, long pos, long dur, long ts) throws Exception {
        return new JSONObject().put("kind", kind).put("id", id).put("name", name).put("ext", ext).put("seriesId", 40)
                .put("posMs", pos).put("durMs", dur).put("ts", ts).toString();
    }

    private static WatchShelfData.Item read(String json) throws Exception {
        return WatchShelfData.Item.read(new JSONObject(json));
    }

    @Test public void itemsNeedAKindAnIdATitleAndNoNegativeTimes() throws Exception {
        // These are refused: kind 3, an id given as the string "05", id 0, a blank title and a
        // negative posMs.
        assertNull(read("{\"kind\":3,\"id\":5,\"name\":\"A\"}"));
        assertNull(read("{\"kind\":0,\"id\":\"05\",\"name\":\"A\"}"));
        assertNull(read("{\"kind\":0,\"id\":0,\"name\":\"A\"}"));
        assertNull(read("{\"kind\":0,\"id\":5,\"name\":\"  \"}"));
        assertNull(read("{\"kind\":1,\"id\":5,\"name\":\"A\",\"posMs\":-1}"));
        // The title is trimmed, an ext with spaces becomes empty, and a non-numeric seriesId
        // counts as 0 in the "kind:seriesId:id" key.
        WatchShelfData.Item episode = read("{\"kind\":2,\"id\":5,\"name\":\" A \",\"ext\":\"m k v\",\"seriesId\":\"x\"}");
        assertEquals("A", episode.title);
        assertEquals("", episode.ext);
        assertEquals("2:0:5", episode.key());
        assertEquals("1:0:5", read(entry(1, 5, "A", "mp4", 0, 0, 0)).key());
        assertEquals("2:40:5", read(entry(2, 5, "A", "mp4", 0, 0, 0)).key());
    }

    @Test public void collectKeepsTheNewestOfEachKeyInFirstSeenOrder() throws Exception {
        Map<String, WatchShelfData.Item> items = new LinkedHashMap<>();
        // The bare 7 is skipped. For key 0:0:1, "New" (ts 5) replaces "Old" (ts 5) on the tie and
        // "Older" (ts 4) is ignored. The key keeps its first-seen place before 0:0:2.
        WatchShelfData.collect("[" + entry(0, 1, "Old", "", 0, 0, 5) + ",7," + entry(0, 2, "B", "", 0, 0, 1) + ","
                + entry(0, 1, "New", "", 0, 0, 5) + "," + entry(0, 1, "Older", "", 0, 0, 4) + "]", items);
        assertEquals("[0:0:1, 0:0:2]", items.keySet().toString());
        assertEquals("New", items.get("0:0:1").title);
    }

    @Test public void readMergesHistoryProgressAndTheNativeShelfNewestFirst() throws Exception {
        flutter.edit().putString("flutter." + SCOPE + "_history", "[" + entry(0, 1, "Live", "", 0, 0, 10) + ","
                + entry(1, 2, "Film", "mkv", 0, 0, 20) + "," + entry(1, 3, "Seen", "mp4", 0, 0, 5) + "]")
                .putString("flutter." + SCOPE + "_progress", "[" + entry(1, 2, "Film", "", 5000, 6500, 30) + ","
                        + entry(1, 4, "Done", "mp4", 5000, 6000, 40) + "]").commit();
        app.getSharedPreferences("kaser_watch_shelf_" + SCOPE, Context.MODE_PRIVATE).edit()
                .putString("a", entry(1, 4, "Done", "mp4", 1000, 9000, 40)).putString("b", entry(1, 3, "Seen", "mp4", 0, 0, 4)).commit();
        List<String> all = new ArrayList<>();
        for (WatchShelfData.Item item : WatchShelfData.read(app, SCOPE, 7L, false)) all.add(item.title + "@" + item.at + "." + item.ext);
        // Traced: Done ties at ts 40 in progress and shelf and takes the shelf's posMs 1000.
        // Film's progress entry (ts 30) beats history (ts 20) but keeps history's "mkv", because
        // its own ext is empty. Seen's history ts 5 beats the shelf's 4. The order is ts 40, 30,
        // 10, 5.
        assertEquals("[Done@1000.mp4, Film@5000.mkv, Live@0., Seen@0.mp4]", all.toString());
        List<String> resume = new ArrayList<>();
        for (WatchShelfData.Item item : WatchShelfData.read(app, SCOPE, 7L, true)) resume.add(item.title);
        // Resume leaves out Live and Seen, which are both at position 0.
        assertEquals("[Done, Film]", resume.toString());
        // A pending logout makes read throw IllegalStateException instead of returning a list.
        session.edit().putBoolean("logout_pending", true).commit();
        try {
            WatchShelfData.read(app, SCOPE, 7L, false);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test public void validOnlyForTheSelectedAcceptedUnblockedProfile() {
        assertTrue(WatchShelfData.valid(app, SCOPE, 7L));
        assertFalse(WatchShelfData.valid(app, SCOPE, 8L));
        assertFalse(WatchShelfData.valid(app, "es-0123", 7L));
        flutter.edit().putString("flutter.active", "es-" + "f".repeat(32)).commit();
        assertFalse(WatchShelfData.valid(app, SCOPE, 7L));
        flutter.edit().putString("flutter.active", SCOPE).commit();
        session.edit().putLong("blocked." + SCOPE, 1L).commit();
        assertFalse(WatchShelfData.valid(app, SCOPE, 7L));
        session.edit().remove("blocked." + SCOPE).putBoolean("manual_required", true).commit();
        assertFalse(WatchShelfData.valid(app, SCOPE, 7L));
        // An accepted value of 0 is refused even when 0 is passed.
        session.edit().putLong("accepted." + SCOPE, 0L).putBoolean("manual_required", false).commit();
        assertFalse(WatchShelfData.valid(app, SCOPE, 0L));
    }

    private String media(JSONObject profile, String item) throws Exception {
        new ActivationStorage(app).write(new JSONArray().put(profile).toString());
        return WatchShelfData.media(app, SCOPE, 7L, read(item));
    }

    /**
     * expDate 0 passes, so it means no expiry; a past epoch-second date is refused below.
     */
    private static JSONObject profile(String host) throws Exception {
        return new JSONObject().put("id", SCOPE).put("status", "Active").put("expDate", 0).put("host", host)
                .put("username", "u s").put("password", "p");
    }

    @Test public void mediaBuildsTheStreamUrlFromTheActiveProfile() throws Exception {
        String live = entry(0, 12, "A", "mkv", 0, 0, 0);
        // The doubled and trailing slashes collapse to /a/b, and the space becomes %20. A live
        // item with ext mkv still gets .ts, while m3u8 is kept.
        assertEquals("http://h:8080/a/b/live/u%20s/p/12.ts", media(profile("http://h:8080/a//b/"), live));
        assertEquals("https://h/live/u%20s/p/12.m3u8", media(profile("https://h"), entry(0, 12, "A", "m3u8", 0, 0, 0)));
        assertEquals("https://h/series/u%20s/p/5.mkv", media(profile("https://h"), entry(2, 5, "A", "mkv", 0, 0, 0)));
        long past = System.currentTimeMillis() / 1000 - 1;
        // Refused in turn: a non-http scheme, user info in the host, a query, a status other than
        // Active, a past expDate and a password of "..".
        JSONObject[] refused = {profile("ftp://h"), profile("http://x@h"), profile("http://h?a=1"), profile("http://h").put("status", "expired"),
                profile("http://h").put("expDate", past), profile("http://h").put("password", "..")};
        for (JSONObject profile : refused) {
            try {
                media(profile, live);
                fail(profile.toString());
            } catch (IllegalStateException expected) {
            }
        }
        try {
            // A kind 1 item with an empty ext is refused too.
            media(profile("https://h"), entry(1, 5, "A", "", 0, 0, 0));
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
