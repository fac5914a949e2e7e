/*
 * Robolectric tests of the full-screen player activity, run against a local IptvProvider built for
 * each test in a temporary folder. Each test hands a PlayerRequest over through PendingRequests
 * under a fresh key and starts the activity with that key and an index. It then drives the
 * activity with key events, panel clicks or direct calls, and checks the Media3 players, view
 * visibility or the result intent. Timed behaviour is checked by advancing the main looper's clock
 * with idle or by polling with until, so the tests rely on the delays the activity schedules.
 */
package com.syrotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.IptvProvider;
import unnamed.MapEntry;
import unnamed.PendingRequests;
import unnamed.PlayerRequest;

@RunWith(RobolectricTestRunner.class)
public class Player4KActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private IptvProvider provider;

    @Before public void provider() throws Exception {
        File data = tmp.newFolder();
        // Two 188-byte packets, each starting with the MPEG-TS sync byte 0x47, make a minimal
        // stream body.
        byte[] ts = new byte[376];
        ts[0] = ts[188] = 0x47;
        write(data, "accounts.json", "{\"u\": {\"password\": \"p\"}}".getBytes(StandardCharsets.UTF_8));
        // Channels 1 to 3 and the dub streams 101 and 102 are served as TS, while channel 4 is
        // served as HTML.
        for (String id : new String[] {"1", "2", "3", "101", "102"}) write(data, "live/" + id + ".ts", ts);
        write(data, "live/4.ts", "<html>not a stream</html>".getBytes(StandardCharsets.UTF_8));
        provider = new IptvProvider(data);
        // The state a successful activation leaves; the player itself checks none.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.active", "es-0123456789abcdef0123456789abcdef").commit();
    }

    @After public void close() {
        provider.close();
    }

    private static void write(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        // Creates parent folders, so names with a subfolder such as live/1.ts can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private ArrayList<String> urls(String... ids) {
        ArrayList<String> urls = new ArrayList<>();
        // Builds URLs in the same form as the main screen tests: base, /live/u/p/, the id, then
        // .ts.
        for (String id : ids) urls.add(provider.base() + "/live/u/p/" + id + ".ts");
        return urls;
    }

    private PlayerRequest request(int index, boolean[] locked, String... ids) {
        ArrayList<String> names = new ArrayList<>();
        for (String id : ids) names.add("Channel " + id);
        // Names each channel Channel <id> and adds two dubs, Dub A and Dub B, streamed from 101
        // and 102, grouped under the tabs bein and alwan.
        return new PlayerRequest(urls(ids), names, index, locked, new ArrayList<>(Arrays.asList("Dub A", "Dub B")),
                urls("101", "102"), false, new ArrayList<>(Arrays.asList("bein", "alwan")), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), "7", "Sports");
    }

    /** Leaves the request under a key and starts the player with it, as LiveSession.launch does. */
    private static ActivityController<Player4KActivity> start(PlayerRequest request, boolean pending) {
        // nanoTime gives each call a different key.
        String key = "key-" + System.nanoTime();
        // Writes the static slot while holding the lock on PendingRequests.INSTANCE. With pending
        // false the slot is cleared, so the activity finds no request for its key.
        synchronized (PendingRequests.INSTANCE) {
            PendingRequests.pending = pending ? new MapEntry(key, request) : null;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Player4KActivity.class)
                .putExtra("syrotec.player.request", key).putExtra("index", request.index);
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when returned.
        return Robolectric.buildActivity(Player4KActivity.class, intent).setup();
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Runs due main-looper tasks and sleeps 10 ms, up to 500 rounds (about 5 s of real time).
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void idle(long ms) {
        // Advances the main looper's fake clock, running the tasks that fall due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void key(Activity activity, int code) {
        // Sends only a key-down event, which is all the tests need for the activity to act.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static Intent result(Player4KActivity activity) {
        // A result counts only once the activity is finishing with RESULT_OK (-1). The returned
        // intent carries extras such as action and index.
        assertTrue(activity.isFinishing());
        assertEquals(-1, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static ExoPlayer ready(Player4KActivity activity) throws InterruptedException {
        // Waits until the main player reaches STATE_READY for the current stream.
        until(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        return activity.player;
    }

    @Test public void playsTheRequestedChannelAndShowsTitleAndTopBar() throws Exception {
        // Index 1 of channels 1 to 3 starts Channel 2, whose name titles both the media item and
        // the overlay.
        Player4KActivity activity = start(request(1, new boolean[] {true, true, true}, "1", "2", "3"), true).get();
        assertTrue(ready(activity).isPlaying());
        assertEquals("Channel 2", activity.player.getCurrentMediaItem().mediaMetadata.title);
        assertEquals(View.VISIBLE, activity.titleView.getVisibility());
        assertEquals("Channel 2", activity.titleView.getText().toString());
        // The title is gone after 3.6 s. A centre press then shows the top bar, which hides again
        // after 4.1 s without keys.
        idle(3600);
        assertEquals(View.GONE, activity.titleView.getVisibility());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.topBar.getVisibility());
        // The top bar has five buttons, and other tests click children 0 and 3.
        assertEquals(5, activity.topBar.getChildCount());
        idle(4100);
        assertEquals(View.GONE, activity.topBar.getVisibility());
    }

    @Test public void zapDebouncesWrapsAndHandsLockedChannelBack() throws Exception {
        // Channel 3, at index 2, is the only one with a false lock flag.
        Player4KActivity activity = start(request(0, new boolean[] {true, true, false}, "1", "2", "3"), true).get();
        ready(activity);
        // KaserFixZap's last switch time outlives a test, so the first press may wait its 350 ms.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        idle(400);
        // Up moves from index 0 to 1 once the 400 ms idle lets the switch settle.
        assertEquals(1, activity.selection.index);
        assertEquals(1, activity.player.getCurrentMediaItemIndex());
        // Two presses within the burst settle on one switch, two channels back, past the start.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // During the burst the selection still reads 1. After it, 1 - 2 = -1 wraps to index 2 of
        // three channels. Because index 2 has a false flag, the player finishes with action play
        // and index 2 instead of switching.
        assertEquals(1, activity.selection.index);
        idle(400);
        Intent result = result(activity);
        assertEquals("play", result.getStringExtra("action"));
        assertEquals(2, result.getIntExtra("index", -1));
    }

    @Test public void channelListOpensOnTheCurrentChannelAndPlaysTheChosenRow() throws Exception {
        // Keeps the controller so the activity can be destroyed at the end.
        ActivityController<Player4KActivity> controller = start(request(1, new boolean[] {true, true, true}, "1", "2", "3"), true);
        Player4KActivity activity = controller.get();
        ready(activity);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(View.VISIBLE, activity.listPanel.getVisibility());
        // The list is child 2 of the panel, has one row per channel, and opens with the current
        // channel, index 1, selected.
        ListView list = (ListView) activity.listPanel.getChildAt(2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, list.getSelectedItemPosition());
        // Clicking row 2 closes the panel, sets the selection to 2 and plays Channel 3.
        list.performItemClick(null, 2, 2);
        assertEquals(View.GONE, activity.listPanel.getVisibility());
        assertEquals(2, activity.selection.index);
        assertEquals("Channel 3", ready(activity).getCurrentMediaItem().mediaMetadata.title);
        // The list kept for reuse lets the finished screen go.
        WeakReference<Player4KActivity> closed = new WeakReference<>(activity);
        // After destroy, every local strong reference is dropped. The poll then runs gc until the
        // weak reference clears or about 5 s pass.
        controller.pause().stop().destroy();
        controller = null;
        activity = null;
        list = null;
        until(() -> { System.gc(); return closed.get() == null; });
    }

    @Test public void audioPanelPlaysDubDelaysSavesAndRestores() throws Exception {
        // A single channel, still with the request's two dubs.
        Player4KActivity activity = start(request(0, new boolean[] {true}, "1"), true).get();
        ready(activity);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The centre press shows the top bar, and its child 0 opens the dub panel with one tab per
        // group.
        activity.topBar.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, activity.dubPanel.getVisibility());
        assertEquals(2, activity.dubTabs.getChildCount());
        // The first tab (bein) shows only its dub.
        assertEquals(1, activity.dubList.getChildCount());
        activity.dubList.getChildAt(0).performClick();
        // Picking the dub plays stream 101 on the spare player and mutes the main player.
        ExoPlayer dub = activity.spareExoPlayer;
        assertEquals(urls("101").get(0), dub.getCurrentMediaItem().localConfiguration.uri.toString());
        until(() -> dub.isPlaying());
        assertEquals(0f, activity.player.getVolume(), 0f);

        // Children 4 and 5 of the dub panel hold the delay steps and the actions. Step 4 sets the
        // delay to +1.
        LinearLayout steps = (LinearLayout) activity.dubPanel.getChildAt(4);
        LinearLayout actions = (LinearLayout) activity.dubPanel.getChildAt(5);
        steps.getChildAt(4).performClick();
        assertTrue(activity.delayValue.getText().toString().contains("+1"));
        assertEquals(-16121, activity.delayValue.getCurrentTextColor());
        // Changing the delay pauses the dub, which plays again within 1.1 s. The value text shows
        // a different colour until the delay is saved.
        assertFalse(dub.isPlaying());
        idle(1100);
        assertTrue(dub.isPlaying());
        // Action 0 saves 1.0 as the default delay and resets the colour to -1. Action 1 releases
        // the dub and restores main volume to 1. Action 2 closes the panel.
        actions.getChildAt(0).performClick();
        assertEquals(1.0, activity.defaultDelay, 0);
        assertEquals(-1, activity.delayValue.getCurrentTextColor());
        actions.getChildAt(1).performClick();
        assertTrue(dub.isReleased());
        assertNull(activity.spareExoPlayer);
        assertEquals(1f, activity.player.getVolume(), 0f);
        actions.getChildAt(2).performClick();
        assertEquals(View.GONE, activity.dubPanel.getVisibility());
    }

    @Test public void refusedStreamEndsWithError() throws Exception {
        // Id 404 has no file on the provider, so loading fails and the activity finishes with
        // action error.
        Player4KActivity activity = start(request(0, new boolean[] {true}, "404"), true).get();
        until(activity::isFinishing);
        assertEquals("error", result(activity).getStringExtra("action"));
    }

    @Test public void backReturnsIndexAndDestroyReleasesBothPlayers() throws Exception {
        ActivityController<Player4KActivity> controller = start(request(1, new boolean[] {true, true}, "1", "2"), true);
        Player4KActivity activity = controller.get();
        ready(activity);
        // Starts a dub so destroy has two players to release, then hides the panel before back is
        // pressed.
        activity.showDubPanel();
        activity.dubList.getChildAt(0).performClick();
        ExoPlayer main = activity.player, dub = activity.spareExoPlayer;
        activity.dubPanel.setVisibility(View.GONE);
        activity.onBackPressed();
        // Back finishes with action back, the current index 1, and no error extra.
        Intent result = result(activity);
        assertEquals("back", result.getStringExtra("action"));
        assertEquals(1, result.getIntExtra("index", -1));
        assertNull(result.getStringExtra("error"));
        // Destroy releases both the main and the spare player.
        controller.pause().stop().destroy();
        assertTrue(main.isReleased());
        assertTrue(dub.isReleased());
    }

    @Test public void playerButtonCyclesFitZoomFill() throws Exception {
        Player4KActivity activity = start(request(0, new boolean[] {true}, "1"), true).get();
        // Clicks top bar child 3 three times. Media3 resize modes 0, 4 and 3 are fit, zoom and
        // fill, so the cycle returns to fit.
        View button = activity.topBar.getChildAt(3);
        int[] modes = new int[4];
        modes[0] = activity.playerView.getResizeMode();
        for (int i = 1; i < 4; i++) {
            button.performClick();
            modes[i] = activity.playerView.getResizeMode();
        }
        assertEquals("[0, 4, 3, 0]", Arrays.toString(modes));
    }

    @Test public void requestNoLongerPendingEndsWithErrorResult() {
        // With no pending request for the key, the activity finishes at once with error
        // PLAYER_INIT_IllegalStateException and the intent's index, 0.
        Player4KActivity activity = start(request(0, new boolean[] {true}, "1"), false).get();
        Intent result = result(activity);
        assertEquals("error", result.getStringExtra("action"));
        assertEquals("PLAYER_INIT_IllegalStateException", result.getStringExtra("error"));
        assertEquals(0, result.getIntExtra("index", -1));
    }

    @Test public void tsFlagsFollowNamePatternAndUnsupportedSet() {
        // Built directly, without Robolectric's lifecycle, with only channelNames and
        // unsupportedSet filled in.
        Player4KActivity activity = new Player4KActivity();
        activity.channelNames = new ArrayList<>(Arrays.asList("News HD", "Sport 4K", "Cinema UHD", "HEVC test"));
        // Expected results: the plain name and index 2, which is marked unsupported, give 9. The
        // names with 4K or HEVC give 1. Index 7, past the end of the list, gives 9.
        activity.unsupportedSet.add(2);
        assertEquals(9, activity.computeTsFlags(0));
        assertEquals(1, activity.computeTsFlags(1));
        assertEquals(9, activity.computeTsFlags(2));
        assertEquals(1, activity.computeTsFlags(3));
        assertEquals(9, activity.computeTsFlags(7));
    }

    @Test public void zapBurstEndingOnCurrentChannelDoesNotReload() throws Exception {
        Player4KActivity activity = start(request(0, new boolean[] {true, true, true}, "1", "2", "3"), true).get();
        ready(activity);
        // One up press moves to index 1, and the version is read once that switch has settled.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        idle(400);
        long version = activity.selection.version;
        // Up then down in one burst cancel out. The selection stays at 1, and the unchanged
        // version shows nothing was reloaded.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        idle(400);
        assertEquals(1, activity.selection.index);
        assertEquals(version, activity.selection.version);
    }
}
