/*
 * Robolectric tests of the main screen on a 960x540 dp landscape TV profile. Each test starts the
 * activity through the Home helpers, sometimes after seeding shared preferences or files, then
 * checks the engine host, the view tree or the messenger's replies. Dart's side is played by
 * calling the engine messenger directly, and replies are read through answer. The player tests
 * serve streams from a local IptvProvider built in a temporary folder and closed by
 * try-with-resources. Tests poll with Home.until or advance the main looper with Home.idle,
 * because the checked work finishes after the triggering call returns.
 */
package com.syrotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.raldetor.fix.PosterCache;
import com.raldetor.refresh.CatalogTransaction;

import flutter.host.FlutterView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.IptvProvider;
import unnamed.ExoPlatformView;
import unnamed.PendingRequests;
import unnamed.fz;
import unnamed.vb;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class MainActivityTest {
    /**
     * A fresh temporary folder per test holds the provider's files, and JUnit deletes it
     * afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The provider serving live channels 1 to 3 as MPEG-TS to account u/p. */
    private IptvProvider provider() throws Exception {
        File data = tmp.newFolder();
        // Each .ts file is two 188-byte MPEG-TS packets, each starting with the 0x47 sync byte;
        // every other byte stays zero.
        byte[] ts = new byte[376];
        ts[0] = ts[188] = 0x47;
        new File(data, "live").mkdirs();
        // The account file names the single account u with password p, which live puts into every
        // URL.
        Files.write(new File(data, "accounts.json").toPath(), "{\"u\": {\"password\": \"p\"}}".getBytes("UTF-8"));
        // Channels 1 to 3 are written as live/<id>.ts under the data folder.
        for (String id : new String[] {"1", "2", "3"}) Files.write(new File(data, "live/" + id + ".ts").toPath(), ts);
        return new IptvProvider(data);
    }

    /** Dart's openPlayer arguments for live channels of one folder. */
    private static Map<String, Object> live(IptvProvider provider, String folder, String... ids) {
        // URLs take the form base + /live/u/p/<id>.ts and names the form Channel <id>, so index i
        // of both lists describes the same channel.
        List<String> urls = new ArrayList<>(), names = new ArrayList<>();
        for (String id : ids) {
            urls.add(provider.base() + "/live/u/p/" + id + ".ts");
            names.add("Channel " + id);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("channels", urls);
        args.put("channelNames", names);
        // One lock flag per id, all true, copied into a mutable ArrayList instead of the
        // fixed-size nCopies list.
        args.put("channelLocked", new ArrayList<>(Collections.nCopies(ids.length, true)));
        args.put("index", 0);
        args.put("isLive", true);
        // keys and values pair up by position: __fav with Favorites, 1 with News and 2 with
        // Sports.
        args.put("keys", Arrays.asList("__fav", "1", "2"));
        args.put("values", Arrays.asList("Favorites", "News", "Sports"));
        // contextKey carries the folder id, which the folder-switch test changes from 1 to 2.
        args.put("contextKey", folder);
        args.put("sourceLabel", "Live");
        return args;
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating key and value pairs, so args("id", 7) gives {id=7}. An odd count
        // throws ArrayIndexOutOfBoundsException on the missing value, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<?, ?> answer(fz reply) {
        // Fails the test unless the reply was answered, before its value is read as a map.
        assertTrue(reply.answered);
        return (Map<?, ?>) reply.value;
    }

    @Test public void opensHomeOnTheEngineWithTheTvRenderScale() throws Exception {
        // Stores the English locale choice before start, so the engine picks the matching library.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
        MainActivity home = Home.start().get();
        FlutterView view = home.flutterView;
        // The English build of the UI library, as the app's language choice names it.
        assertEquals("libkaser_ui_en.so", home.engine.library);
        assertTrue(view.isAttachedToWindow());
        // The qualifiers give 960x540 dp at xhdpi, and 2 px per dp makes the view 1920 px wide.
        assertEquals(1920, view.getWidth());
        // The engine surface renders smaller. 1600x900 is 1920x1080 times 0.8333, the pixel ratio
        // drops to 2 x 0.8333 = 1.6667, and the root transform scales back by 1920 / 1600 = 1.2.
        assertEquals(1600, view.physicalWidth);
        assertEquals(900, view.physicalHeight);
        assertEquals(2f * 0.8333f, view.devicePixelRatio, 1e-4);
        assertEquals(1.2f, view.rootTransform[0], 1e-3);
        assertTrue(home.engine.jni.semanticsEnabled);
    }

    @Test public void dueColdStartRefreshesTheCatalogAndCommitsItOnHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File catalog = Home.catalog(app, "[0,1,\"Old\"]\n");
        SharedPreferences gate = app.getSharedPreferences("kaser_catalog_refresh_v1", Context.MODE_PRIVATE);
        // Seeds the gate as an earlier success would leave it: the seeded catalog's fingerprint, a
        // version code, and a last success 25 hours back, which the test expects to make the
        // refresh due.
        long dayAgo = System.currentTimeMillis() - 25 * 3600_000L;
        gate.edit().putString("fingerprint." + Home.SCOPE, CatalogTransaction.fingerprint(catalog))
                .putInt("home_probe.versionCode", 1).putLong("success." + Home.SCOPE, dayAgo).commit();
        MainActivity home = Home.start().get();
        // Moved aside before the engine started, so Dart loads the catalog anew.
        assertEquals(0, catalog.list().length);
        // The test writes the refreshed catalog itself, adding a second row, then shows the home
        // tree so the pending refresh can commit.
        Home.catalog(app, "[0,1,\"Old\"]\n[0,2,\"New\"]\n");
        Home.show(home, Home.home());
        // A commit shows as three things: a newer success time, the new file's fingerprint, and a
        // removed transaction marker file.
        assertTrue(Home.until(() -> gate.getLong("success." + Home.SCOPE, 0) > dayAgo));
        assertEquals(CatalogTransaction.fingerprint(catalog), gate.getString("fingerprint." + Home.SCOPE, ""));
        assertTrue(Home.until(() -> !new File(app.getFilesDir(), "kaser_catalog_refresh_transaction").exists()));
    }

    @Test public void browseScreenTurnsSemanticsOffUntilTheRecheck() throws Exception {
        MainActivity home = Home.start().get();
        // Shows a browse screen with a Categories node and a focusable Search movies node, which
        // turns semantics off.
        Home.show(home, Home.node(1, "Categories", 0, 0, 400, 100, false), Home.node(2, "Search movies", 500, 0, 900, 100, true));
        assertFalse(home.engine.jni.semanticsEnabled);
        // The engine sends no tree while semantics are off.
        Home.show(home, Home.home());
        assertEquals(2, home.flutterView.bridge.g.size());
        // Four seconds of looper time reach the recheck, which turns semantics back on.
        Home.idle(4000);
        assertTrue(home.engine.jni.semanticsEnabled);
    }

    @Test public void homeHeaderSlotGetsTheLogoBadge() throws Exception {
        MainActivity home = Home.start().get();
        // Node 3 has an empty label and covers (900,40)-(980,120), an 80x80 header slot that the
        // badge is placed over.
        Home.show(home, Home.node(1, "Movies", 100, 300, 500, 600, true), Home.node(2, "Series", 600, 300, 1000, 600, true),
                Home.node(3, "", 900, 40, 980, 120, true));
        FrameLayout content = home.findViewById(android.R.id.content);
        // The badge is the last child added to the content frame.
        View badge = content.getChildAt(content.getChildCount() - 1);
        assertTrue(badge instanceof ImageView);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) badge.getLayoutParams();
        // 10% of the 1080 px height, centred on the slot.
        assertEquals(108, place.width);
        // The slot centre is (940, 80). Subtracting half the 108 px width, 54, gives margins 886
        // and 26.
        assertEquals(940 - 54, place.leftMargin);
        assertEquals(80 - 54, place.topMargin);
    }

    @Test public void backOnHomeAsksBeforeLeaving() throws Exception {
        // The English locale lets the prompt and its buttons be found by their English labels.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
        MainActivity home = Home.start().get();
        back(home);
        Dialog prompt = ShadowDialog.getLatestDialog();
        View panel = prompt.getWindow().getDecorView();
        assertTrue(Home.find(panel, "Exit the app?") != null);
        // No dismisses the prompt and the activity keeps running. A second back opens a new
        // prompt, and its Yes finishes the activity.
        Home.find(panel, "No").performClick();
        assertFalse(prompt.isShowing());
        assertFalse(home.isFinishing());
        back(home);
        Home.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        assertTrue(home.isFinishing());
    }

    private static void back(MainActivity home) {
        // Sends a full down and up pair, then idles 100 ms so the dialog is shown before the
        // caller looks for it.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Home.idle(100);
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterCacheShrinksAnOversizedPortraitPosterInTheImageCache() throws Exception {
        // Writes a 1000x1600 poster as a quality-100 JPEG into libCachedImageData under the app
        // cache folder.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "libCachedImageData");
        cache.mkdirs();
        File poster = new File(cache, "a1b2c3");
        Bitmap art = Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888);
        art.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(poster)) {
            art.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Moves the modification time a minute back before the cache pass sees the file.
        poster.setLastModified(System.currentTimeMillis() - 60_000);
        // PosterCache keeps static state between tests. Resetting started and lastKeyAt by
        // reflection stops an earlier test's values from affecting this start.
        Home.set(PosterCache.class, "started", false);
        Home.set(PosterCache.class, "lastKeyAt", 0L);
        Home.start();
        // No key input for the idle window; the first pass comes 20 s after the surface attached.
        Home.idle(5000);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Decodes only the header, up to 300 times at 100 ms intervals (30 s of real time), until
        // the width becomes 480.
        for (int i = 0; i < 300 && bounds.outWidth != 480; i++) {
            Thread.sleep(100);
            BitmapFactory.decodeFile(poster.getPath(), bounds);
        }
        // A width of 480 out of 1000 is a factor of 0.48, and 1600 x 0.48 = 768, so the aspect
        // ratio is kept.
        assertEquals(768, bounds.outHeight);
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    public void dartOpensThePlayerAndGetsItsResultsAlsoAcrossAnInPlaceFolderSwitch() throws Exception {
        // Uses a portrait phone profile and reports a touchscreen, unlike the class's TV default.
        try (IptvProvider provider = provider()) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
            MainActivity home = Home.start().get();
            // Opens folder 1 with channels 1 and 2. The call returns its reply object before the
            // player has answered.
            fz first = home.engine.messenger.call("syrotec/native", "openPlayer", live(provider, "1", "1", "2"));
            assertSame(first, home.p);
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // The player is started for a result with request code 4242, and the test builds it
            // from that same intent.
            assertEquals(4242, started.requestCode);
            Player4KActivity player = Robolectric.buildActivity(Player4KActivity.class, started.intent).setup().get();
            assertEquals("Channel 1", player.channelNames.get(0));
            // What the live menu does when a channel of another folder, the first of folder 2, is picked.
            player.categoryId = "2";
            // The pick names another folder, so the player stays open and answers the first call
            // with action pick and catId 2.
            player.finishWithResult(0, "pick");
            assertFalse(player.isFinishing());
            assertEquals("pick", answer(first).get("action"));
            assertEquals("2", answer(first).get("catId"));
            assertNull(home.p);
            // Dart opens that folder; the running player takes it in place.
            fz second = home.engine.messenger.call("syrotec/native", "openPlayer", live(provider, "2", "3"));
            // No new activity starts. The second request goes to the running player, which now
            // lists only Channel 3, and PendingRequests holds nothing left over.
            assertNull(shadowOf(home).getNextStartedActivityForResult());
            assertEquals(Arrays.asList("Channel 3"), player.channelNames);
            assertNull(PendingRequests.pending);
            player.finishWithResult(0, "back");
            // The back result arrives with result code -1, Activity.RESULT_OK, and answers the
            // second call.
            shadowOf(home).receiveResult(started.intent, -1, shadowOf(player).getResultIntent());
            assertEquals("back", answer(second).get("action"));
            assertNull(home.p);
        }
    }

    @Test public void inlineVideoViewActsOnDartsCallsAndAnswersThem() throws Exception {
        try (IptvProvider provider = provider()) {
            MainActivity home = Home.start().get();
            vb dart = home.engine.messenger;
            // Creating view 7 of type syrotec/exo answers with its id. The view's method channel
            // is that type plus _7.
            assertEquals(7, dart.call("flutter/platform_views", "create", args("id", 7, "viewType", "syrotec/exo")).value);
            ExoPlatformView video = (ExoPlatformView) home.flutterView.views.get(7);
            String exo = "syrotec/exo_7";
            // Opens channel 1 at 5000 ms and polls state until it reports playing, then checks the
            // position is 5000.
            dart.call(exo, "open", args("url", provider.base() + "/live/u/p/1.ts", "startMs", 5000));
            assertTrue(Home.until(() -> Boolean.TRUE.equals(answer(dart.call(exo, "state", null)).get("playing"))));
            assertEquals(5000L, answer(dart.call(exo, "state", null)).get("pos"));
            dart.call(exo, "pause", null);
            assertFalse(video.player.isPlaying());
            dart.call(exo, "play", null);
            dart.call(exo, "seek", args("ms", 9000));
            // A null error code means the speed call succeeded.
            assertNull(dart.call(exo, "speed", args("v", 1.5)).code);
            // A volume of -0.5 is stored as 0.
            dart.call(exo, "volume", args("v", -0.5));
            assertEquals(0f, video.player.getVolume(), 0f);
            dart.call(exo, "fit", args("v", 2));
            assertEquals(2, video.fitMode);
            assertTrue(Home.until(() -> video.player.isPlaying()));
            // After resuming and seeking, the reported position is 9000 ms.
            assertEquals(9000L, answer(dart.call(exo, "state", null)).get("pos"));
            dart.call(exo, "stop", null);
            // After stop, the state reports buffering as true.
            assertEquals(true, answer(dart.call(exo, "state", null)).get("buffering"));
            // An unknown method answers not implemented. A fractional fit value is refused with
            // error code exo instead of being applied.
            assertTrue(dart.call(exo, "rewind", null).notImplemented);
            assertEquals("exo", dart.call(exo, "fit", args("v", 1.5)).code);
            // Disposing view 7 releases its player.
            dart.call("flutter/platform_views", "dispose", args("id", 7));
            assertTrue(video.player.isReleased());
        }
    }
}
