/*
 * Robolectric tests of MainActivity's live TV shortcuts from home. The test plays Dart: it
 * installs handlers on home.engine.messenger.dart, pushes semantics trees through Home and calls
 * openPlayer itself. Helpers build the home and history screens, a catalog with two live folders
 * and a history, openPlayer arguments, and keys and taps that idle the looper after them. The
 * tests check that OK on Live TV launches the newest live history channel once the catalog loads,
 * and that Continue clicks Viewing history. A history live card is looked up in the folders and
 * answered with a pick, or with back and a toast.
 */
package com.syrotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.raldetor.fix.live.LiveCatalog;

import flutter.host.AccessibilityBridge.Node;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import unnamed.MapEntry;
import unnamed.PendingRequests;
import unnamed.fz;

/** From home to live TV: the Live TV tile, the Continue tile and Viewing history's live cards, with Dart played here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class HomeLiveTest {
    /**
     * Stream URLs join the host, username and password that Home.activate stores, then live and
     * the channel id with .ts.
     */
    private static final String PREFIX = "http://127.0.0.1:1/live/u/p/";
    /**
     * Each row is a live folder: its category id, then the id and name of each of its two
     * channels.
     */
    private static final String[][] FOLDERS = {{"1", "11", "News One", "12", "News Two"}, {"2", "21", "Sports One", "22", "Sports Two"}};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ids of the semantics nodes the host asked Dart to click, in order.
     */
    private final List<Integer> clicks = new ArrayList<>();

    @Before public void englishAndEmptySlot() {
        app.getSharedPreferences("kaser_locale", Context.MODE_PRIVATE).edit().putString("locale", "en").commit();
        // PendingRequests.pending is static, so a launch left by an earlier test would still
        // occupy the slot.
        PendingRequests.pending = null;
    }

    /** Home: the Movies, Series, Live TV and Viewing history tiles over the Top movies row; more tiles are focused. */
    private static Node[] home(boolean liveFocused, String... more) {
        // copyOf pads the five fixed nodes with room for the extra tiles; Live TV carries the
        // focus flag it is given.
        Node[] nodes = Arrays.copyOf(new Node[] {Home.node(1, "Movies", 100, 300, 500, 600, true), Home.node(2, "Series", 600, 300, 1000, 600, true),
                new Node(3, "Live TV", new Rect(1100, 300, 1500, 600), true, liveFocused),
                Home.node(4, "Viewing history", 100, 700, 500, 800, true), Home.node(9, "Top movies", 100, 850, 900, 900, false)}, 5 + more.length);
        // Extra tiles take ids from 5, share one rect spanning 600 to 1000 by 700 to 800, and are
        // clickable and focused.
        for (int i = 0; i < more.length; i++) nodes[5 + i] = new Node(5 + i, more[i], new Rect(600, 700, 1000, 800), true, true);
        return nodes;
    }

    /** Viewing history: two live cards, Sports Two and one for a channel that no folder holds; the card with id focused has focus. */
    private static Node[] history(int focused) {
        // Card 21 is Sports Two, a channel in the Sports folder; card 22's channel is id 30 in the
        // history, which no folder holds.
        return new Node[] {Home.node(20, "Viewing history", 100, 40, 900, 120, false),
                new Node(21, "Live\nSports Two", new Rect(100, 200, 500, 500), true, focused == 21), new Node(22, "Live\nGone Channel", new Rect(600, 200, 1000, 500), true, focused == 22)};
    }

    /** Catalog with folders News (11, 12) and Sports (21, 22), and history whose newest live entry is 22; 30 is in no folder. */
    private void catalog() throws Exception {
        // Rows are kind, id, name, icon and category. Sports Two gives its category as the number
        // 2, which must still match folder 2, since its pick later reports catId 2.
        File dir = Home.catalog(app, "[0,11,\"News One\",\"\",\"1\"]\n[0,12,\"News Two\",\"\",\"1\"]\n[0,21,\"Sports One\",\"\",\"2\"]\n[0,22,\"Sports Two\",\"\",2]\n");
        Files.write(new File(dir, "live_cats.json").toPath(), "[[\"1\",\"News\"],[\"2\",\"Sports\"]]".getBytes("UTF-8"));
        // The first entry is a film, kind 1, which the live lookup passes over to reach 22; entry
        // 30 has no ts.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter." + Home.SCOPE + "_history",
                "[{\"kind\":1,\"id\":5,\"name\":\"A film\"},{\"kind\":0,\"id\":22,\"name\":\"Sports Two\",\"ts\":2},{\"kind\":0,\"id\":11,\"name\":\"News One\",\"ts\":1},{\"kind\":0,\"id\":30,\"name\":\"Gone Channel\"}]").commit();
    }

    /** Dart's openPlayer arguments for the live folder at folder index f, on channel index. */
    private static Map<String, Object> live(int f, int index) {
        Map<String, Object> args = new HashMap<>();
        // Channels and names come from FOLDERS. keys and values form the folder picker with
        // favourites first, and contextKey names the open folder.
        args.put("channels", Arrays.asList(PREFIX + FOLDERS[f][1] + ".ts", PREFIX + FOLDERS[f][3] + ".ts"));
        args.put("channelNames", Arrays.asList(FOLDERS[f][2], FOLDERS[f][4]));
        args.put("channelLocked", Arrays.asList(true, true));
        args.put("index", index);
        args.put("isLive", true);
        args.put("keys", Arrays.asList("__fav", "1", "2"));
        args.put("values", Arrays.asList("Favorites", "News", "Sports"));
        args.put("contextKey", FOLDERS[f][0]);
        args.put("sourceLabel", "Live");
        return args;
    }

    private static boolean key(MainActivity home, int code) {
        // True only if the host consumed both halves; the idle then runs whatever the key posted.
        boolean down = home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        boolean up = home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Home.idle(100);
        return down && up;
    }

    private static void tap(MainActivity home, int x, int y) {
        long at = SystemClock.uptimeMillis();
        // Callers pass the Flutter view's screen offset plus a point inside a node's rect.
        home.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
        Home.idle(100);
    }

    /** Dart records clicks on its semantics nodes. */
    private void clicksOf(MainActivity home) {
        // The first item of the call's arguments is the clicked node id.
        home.engine.messenger.dart.put("flutter/semantics", (call, result) -> clicks.add((Integer) ((List<?>) call.b).get(0)));
    }

    @Test public void okOnTheLiveTvTileOpensTheLastWatchedChannelInItsFolderOnceTheCatalogIsReady() throws Exception {
        // LiveCatalog keeps its parsed data in a static field, so clearing it makes the first OK
        // meet a missing catalog.
        Home.set(LiveCatalog.class, "data", null);
        MainActivity home = Home.start().get();
        Home.show(home, home(true));
        // No catalog yet: the key is the tile's own.
        assertFalse(key(home, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(shadowOf(home).getNextStartedActivity());
        catalog();
        Intent started = null;
        // A launch within 1.5 s of the last one starts nothing; the catalog loads in the background.
        for (int i = 0; i < 100 && started == null; i++) {
            key(home, KeyEvent.KEYCODE_DPAD_CENTER);
            if ((started = shadowOf(home).getNextStartedActivity()) == null) {
                // The sleep gives the background load real time; the 1.6 s idle moves the looper
                // past the 1.5 s gap before the next OK.
                Thread.sleep(50);
                Home.idle(1600);
            }
        }
        Player4KActivity player = Robolectric.buildActivity(Player4KActivity.class, started).setup().get();
        assertEquals(Arrays.asList(PREFIX + "21.ts", PREFIX + "22.ts"), player.channels);
        // The host builds this launch itself: the Sports folder, index 1 for channel 22, and
        // picker pairs that start with favourites.
        assertEquals(1, player.selection.index);
        assertEquals("2", player.contextKey);
        assertEquals("__fav", ((MapEntry) player.pairs.get(0)).first);
        assertEquals("Sports", ((MapEntry) player.pairs.get(2)).second);
    }

    @Test public void tapOrOkOnTheContinueTileOpensViewingHistory() throws Exception {
        MainActivity home = Home.start().get();
        clicksOf(home);
        Home.show(home, home(false, "Continue"));
        // The focused Continue tile is mapped to the Viewing history node, so OK is taken and node
        // 4 is clicked.
        assertTrue(key(home, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(Arrays.asList(4), clicks);
        int[] at = new int[2];
        home.flutterView.getLocationOnScreen(at);
        // The point 800,750 lies inside Continue's rect, so a tap clicks node 4 as well.
        tap(home, at[0] + 800, at[1] + 750);
        assertEquals(Arrays.asList(4, 4), clicks);
        // Other input is Flutter's.
        tap(home, at[0] + 300, at[1] + 450);
        assertFalse(key(home, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, clicks.size());
    }

    @Test public void liveCardInViewingHistoryPlaysThatChannelInItsFolderAndReturnsToHistory() throws Exception {
        // Round 1 of the loop below runs as a phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        catalog();
        ActivityController<MainActivity> controller = Home.start();
        MainActivity home = controller.get();
        Handler main = new Handler(Looper.getMainLooper());
        // Holds what each openPlayer call returns; the test reads whether and how it was answered.
        List<fz> replies = new ArrayList<>();
        // Dart: back leaves history for home; the Live TV tile opens the News folder's player;
        // Viewing history shows the history screen; "channels" lists a folder.
        home.engine.messenger.dart.put("flutter/navigation", (call, result) -> {
            home.engine.jni.updateSemantics(home(false));
            result.a(true);
        });
        home.engine.messenger.dart.put("flutter/semantics", (call, result) -> {
            int id = (Integer) ((List<?>) call.b).get(0);
            clicks.add(id);
            // Posting runs the launch after the click handler has returned, as a separate message
            // reaching the host.
            if (id == 3) main.post(() -> replies.add(home.engine.messenger.call("syrotec/native", "openPlayer", live(0, 0))));
            if (id == 4) home.engine.jni.updateSemantics(history(22));
        });
        home.engine.messenger.dart.put("syrotec/native", (call, result) -> {
            // The argument is the category id asked for: 1 lists News, and any other id lists
            // Sports.
            String[] folder = FOLDERS["1".equals(call.b) ? 0 : 1];
            result.a(Arrays.asList(Collections.singletonMap("name", folder[2]), Collections.singletonMap("name", folder[4])));
        });
        Home.show(home, history(22));
        int[] at = new int[2];
        home.flutterView.getLocationOnScreen(at);
        ViewGroup content = home.findViewById(android.R.id.content);
        // While a launch is held there is one more child here, the frozen frame.
        int views = content.getChildCount();

        // No folder has the focused card's channel: Dart's launch is answered back and the slot freed.
        assertTrue(key(home, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(Home.until(() -> ShadowToast.getTextOfLatestToast() != null));
        String failed = "This channel could not be opened from history.";
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertEquals("back", ((Map<?, ?>) replies.get(0).value).get("action"));
        assertNull(PendingRequests.pending);
        // No frozen frame is left over after the failed lookup.
        assertEquals(views, content.getChildCount());

        // The Sports Two card: tapped on a phone, then OK on a TV, which has no touchscreen.
        for (int round = 1; round <= 2; round++) {
            ShadowToast.reset();
            Home.show(home, history(21));
            // The point 300,350 lies inside card 21.
            if (round == 1) tap(home, at[0] + 300, at[1] + 350);
            else {
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
                assertTrue(key(home, KeyEvent.KEYCODE_DPAD_CENTER));
            }
            // Behind the frozen frame, the News player's launch is held while the folders are asked
            // for the channel; Dart gets a pick of Sports and opens it.
            int sent = round + 1;
            // One reply from the failed card plus one per round.
            assertTrue(Home.until(() -> replies.size() == sent && replies.get(sent - 1).answered));
            assertEquals(views + 1, content.getChildCount());
            Map<?, ?> pick = (Map<?, ?>) replies.get(round).value;
            assertEquals("pick", pick.get("action"));
            assertEquals("2", pick.get("catId"));
            fz second = home.engine.messenger.call("syrotec/native", "openPlayer", live(1, (Integer) pick.get("index")));
            ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // Started for a result, so the player's back press returns through receiveResult
            // below.
            assertEquals(4242, started.requestCode);
            Player4KActivity player = Robolectric.buildActivity(Player4KActivity.class, started.intent).setup().get();
            assertEquals("Sports Two", player.channelNames.get(player.selection.index));
            assertEquals(2, player.channels.size());

            controller.windowFocusChanged(false);
            // Twenty-three seconds without window focus while the player runs must not trigger the
            // failure toast.
            Home.idle(23000);
            assertFalse(ShadowToast.showedToast(failed));
            player.onBackPressed();
            // -1 is RESULT_OK; delivering it lets the host answer Dart's second launch with back.
            shadowOf(home).receiveResult(started.intent, -1, shadowOf(player).getResultIntent());
            assertEquals("back", ((Map<?, ?>) second.value).get("action"));
            home.engine.jni.updateSemantics(home(false));
            controller.windowFocusChanged(true);
            int clicked = clicks.size();
            // On regaining focus at home, the host clicks Viewing history and removes the frozen
            // frame.
            assertTrue(Home.until(() -> clicks.size() > clicked && clicks.get(clicked) == 4 && content.getChildCount() == views));
        }
        // One Live TV click for the failed card, then Live TV and Viewing history once per round.
        assertEquals(Arrays.asList(3, 3, 4, 3, 4), clicks);
    }
}
