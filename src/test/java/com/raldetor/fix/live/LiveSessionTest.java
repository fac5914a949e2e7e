/*
 * Drives the live-TV player end to end under Robolectric, from an activated profile whose host is
 * a local IptvProvider serving stream files, a logo, a stream list and a guide out of a temporary
 * folder, plus catalog files in the profile's folder. Players come either from LiveSession.launch,
 * the native path that reads LiveCatalog, or from a PlayerRequest parked in PendingRequests as the
 * Flutter side leaves it. Tests then press keys, click overlay rows and let time pass with idle to
 * check playback, the overlay, retries, hand-offs, history and the guide.
 */
package com.raldetor.fix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.syrotec.app.Player4KActivityTest.idle;
import static com.syrotec.app.Player4KActivityTest.key;
import static com.syrotec.app.Player4KActivityTest.until;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.syrotec.app.Player4KActivity;
import com.veltavia.syrotec.ActivationStorage;
import com.veltavia.syrotec.MobileLiveControls;
import com.veltavia.syrotec.TitleSearch;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.IptvProvider;
import unnamed.ChannelItem;
import unnamed.LiveOverlay;
import unnamed.MapEntry;
import unnamed.PendingRequests;
import unnamed.PlayerRequest;

/** The live jobs through Player4KActivity, behind an activated profile whose host is the provider. */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    /**
     * Profile id used as the active profile, the accepted-session key suffix, the activation
     * record id, the catalog folder pl_<SCOPE> and the history key flutter.<SCOPE>_history.
     */
    private static final String SCOPE = "es-0123456789abcdef0123456789abcdef";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    /**
     * Its base() is the host that stream, logo and catalog URLs are built on, and fresh() uses it
     * to tell this test's catalog from an earlier one.
     */
    private IptvProvider provider;

    @Before public void activatedProfileWithCatalog() throws Exception {
        data = tmp.newFolder();
        // Two 188-byte MPEG-TS packets, each opening with the 0x47 sync byte; channels whose file
        // holds these bytes reach STATE_READY below, while 41 gets HTML instead.
        byte[] ts = new byte[376];
        ts[0] = ts[188] = 0x47;
        write(data, "accounts.json", "{\"u\": {\"password\": \"p\"}}");
        for (String id : new String[] {"11", "12", "21", "22"}) write(data, "live/" + id + ".ts", ts);
        write(data, "live/41.ts", "<html>no stream</html>");
        // An 8x8 PNG as channel 11's logo, which the info-bar test waits to see in timeLabel.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        write(data, "logos/11.png", png.toByteArray());
        // Four streams in two categories; only ids below 20 get an epg_channel_id (ch11, ch12),
        // which the probe log later counts as withEpgId=2.
        write(data, "streams.json", "[" + stream(11, "News One", "1") + "," + stream(12, "Caf\u00e9 \u0662", "1")
                + "," + stream(21, "Sports One", "2") + "," + stream(22, "Sports Two", "2") + "]");
        // Guide times are epoch seconds around now: channel 11 is halfway through a 20-minute
        // programme, 12 has only an upcoming one, and 21 mixes an ended slot, an inverted one, an
        // untitled one and two valid ones.
        long now = System.currentTimeMillis() / 1000;
        write(data, "epg.json", new JSONObject()
                .put("11", new JSONArray().put(programme("Morning  News ", now - 600, now + 600))
                        .put(programme("Weather", now + 600, now + 1200)))
                .put("12", new JSONArray().put(programme("Later", now + 300, now + 900)))
                .put("21", new JSONArray().put(programme("Gone", now - 900, now - 300))
                        .put(programme("Second", now + 60, now + 120)).put(programme("Inverted", now + 90, now + 30))
                        .put(programme("", now, now + 30)).put(programme(" First\n Half ", now, now + 60))).toString());
        provider = new IptvProvider(data);
        // The state a successful activation leaves.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.active", SCOPE).commit();
        // Marks the profile's activation as accepted; the stored record points its host at the
        // provider, with user u and password p.
        app.getSharedPreferences("adam_activation_session", 0).edit().putLong("accepted." + SCOPE, 7L).commit();
        new ActivationStorage(app).write(new JSONArray().put(new JSONObject().put("id", SCOPE).put("status", "active")
                .put("expDate", 0).put("host", provider.base()).put("username", "u").put("password", "p")).toString());
        // The catalog files the app's Flutter side writes.
        File dir = new File(app.getFilesDir(), "pl_" + SCOPE);
        // The number 2 is read as id "2" and the object entry is dropped, as
        // catalogKeepsLiveRowsOfFiveOrMoreInFileOrder checks.
        write(dir, "live_cats.json", "[[\"1\", \"News\"], [2, \"Sports\"], {\"skipped\": 1}]");
        // The kind-1 row 99 and the three-field row 98 are left out, and 12's numeric category 1
        // still files it under "1", giving ids [11, 12, 21, 22].
        write(dir, "live.jsonl", "[0, 11, \"News One\", \"" + provider.base() + "/logos/11.png\", \"1\"]\n"
                + "[0, 12, \"Caf\u00e9 \u0662\", \"\", 1]\n[1, 99, \"A movie\", \"\", \"1\"]\n[0, 98, \"Short\"]\n"
                + "[0, 21, \"Sports One\", \"\", \"2\"]\n[0, 22, \"Sports Two\", \"\", \"2\"]\n");
        // Drops any request an earlier test's flutterPlayer parked, under the same lock
        // flutterPlayer takes.
        synchronized (PendingRequests.INSTANCE) {
            PendingRequests.pending = null;
        }
        // The guide cache outlives a test, so only the guide's test fetches guides.
        ShadowSystemProperties.override("debug.kaser.epg", "0");
        // What the host's Flutter surface starts (Tuning.attachSurface); a catalog of an earlier
        // test may still be served until this one is loaded.
        for (int i = 0; i < 500 && !fresh(); i++) {
            LiveCatalog.start(app);
            Thread.sleep(10);
        }
        assertTrue(fresh());
    }

    @After public void close() {
        provider.close();
    }

    /**
     * True once the ready catalog's prefix starts with this test's provider base.
     */
    private boolean fresh() {
        LiveCatalog.Data current = LiveCatalog.ready();
        return current != null && current.prefix.startsWith(provider.base());
    }

    /**
     * One streams.json entry; id 11 gets epg_channel_id "ch11", id 21 an empty one.
     */
    private static String stream(int id, String name, String category) {
        return "{\"stream_id\": " + id + ", \"name\": \"" + name + "\", \"stream_icon\": \"\", \"category_id\": \""
                + category + "\", \"epg_channel_id\": \"" + (id < 20 ? "ch" + id : "") + "\"}";
    }

    private static JSONObject programme(String title, long start, long stop) throws Exception {
        return new JSONObject().put("title", title).put("start", start).put("stop", stop);
    }

    private static void write(File dir, String name, String text) throws Exception {
        write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File dir, String name, byte[] bytes) throws Exception {
        // Creates parent folders so nested names such as live/11.ts or logos/11.png can be
        // written.
        new File(dir, name).getParentFile().mkdirs();
        Files.write(new File(dir, name).toPath(), bytes);
    }

    /**
     * Waits with until for the player to report STATE_READY and returns the same activity for
     * chaining.
     */
    private static Player4KActivity ready(Player4KActivity activity) throws InterruptedException {
        until(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        return activity;
    }

    /** The Live TV tile's path: LiveSession.launch from the home screen, then the player it starts. */
    private static Player4KActivity launch() throws InterruptedException {
        // A plain Activity acts as the home screen; LiveSession.launch starts the player from it
        // and shadowOf reads the intent it sent.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Intent started = null;
        // A launch within 1.5 s of the last one (of any test) starts nothing.
        for (int i = 0; i < 200 && started == null; i++) {
            assertTrue(LiveSession.launch(home));
            started = shadowOf(home).getNextStartedActivity();
            // Idles 1.6 s, past the 1.5 s gap, before the next of up to 200 tries.
            if (started == null) idle(1600);
        }
        // Builds the player from the intent launch sent and waits for its first channel to be
        // ready.
        return ready(Robolectric.buildActivity(Player4KActivity.class, started).setup().get());
    }

    /** A live player the app's Flutter side opens on folder 1 or 2 (not a native session). */
    private Player4KActivity flutterPlayer(String folder, boolean touch, String... ids) {
        // One URL per id under the provider's /live/u/p/ path and a name Channel <id>, so ids 31
        // and 32 point at files that were never written and 41 at the HTML one.
        ArrayList<String> urls = new ArrayList<>(), names = new ArrayList<>();
        for (String id : ids) {
            urls.add(provider.base() + "/live/u/p/" + id + ".ts");
            names.add("Channel " + id);
        }
        boolean[] here = new boolean[ids.length];
        Arrays.fill(here, true);
        // Start index 0, every channel flagged true, two dub entries (a .ts key and an .m3u8 key,
        // with types bein and m3u), categories 1 and 2 named News and Sports, and the folder with
        // the label Folder <n>.
        PlayerRequest request = new PlayerRequest(urls, names, 0, here, list("Dub A", "Dub B"),
                list(provider.base() + "/live/u/p/101.ts", provider.base() + "/live/u/p/index.m3u8"), true,
                list("bein", "m3u"), new ArrayList<>(), list("1", "2"), list("News", "Sports"), folder, "Folder " + folder);
        // Parks the request under flutter-<folder>; the intent carries the same key in
        // syrotec.player.request.
        synchronized (PendingRequests.INSTANCE) {
            PendingRequests.pending = new MapEntry("flutter-" + folder, request);
        }
        Intent intent = new Intent(app, Player4KActivity.class).putExtra("syrotec.player.request", "flutter-" + folder);
        // Passes touch to prepareLiveIntent; only the touch-phone test sets it true.
        MobileLiveControls.prepareLiveIntent(intent, touch);
        return Robolectric.buildActivity(Player4KActivity.class, intent).setup().get();
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Name of the ChannelItem in the given row of the overlay's channel list.
     */
    private static String name(LiveOverlay overlay, int row) {
        return ((ChannelItem) overlay.list.getAdapter().getItem(row)).name;
    }

    @Test public void infoBarShowsNumberNameSourceClockAndLogoThenHides() throws Exception {
        LiveOverlay overlay = launch().liveOverlay;
        assertEquals(View.VISIBLE, overlay.infoPanel.getVisibility());
        // Header is the channel's 1-based number padded to three digits, then its name, so row 0
        // gives 001.
        assertEquals("001 | News One", overlay.headerText.getText().toString());
        // Subtitle shows channel 11's category name.
        assertEquals("News", overlay.subtitle.getText().toString());
        assertFalse(overlay.clock.getText().toString().isEmpty());
        // The logo arrives later, so wait for the drawable.
        until(() -> overlay.timeLabel.getDrawable() != null);
        // TimeoutRunnable hides the bar 4 s after it is shown with the menu closed, and 4.1 s
        // covers that.
        idle(4100);
        assertEquals(View.GONE, overlay.infoPanel.getVisibility());
    }

    @Test public void menuOpensClosesPlaysAndListsAnotherFolderFromTheCatalog() throws Exception {
        Player4KActivity activity = launch();
        LiveOverlay overlay = activity.liveOverlay;
        // Centre opens the menu: folderList has 3 entries and the channel list the 2 News
        // channels.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(overlay.isShowing());
        assertEquals(3, overlay.folderList.getAdapter().getCount());
        assertEquals(2, overlay.list.getAdapter().getCount());
        // Back with the menu open only closes it; the activity stays.
        activity.onBackPressed();
        assertFalse(overlay.isShowing());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(overlay.isShowing());
        // Picking row 1 closes the menu and plays media item 1, channel 12.
        overlay.list.performItemClick(null, 1, 1);
        assertFalse(overlay.isShowing());
        assertEquals(1, ready(activity).player.getCurrentMediaItemIndex());
        // In the folder list, position 2 is Sports, whose row 1 is Sports Two.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        overlay.folderList.performItemClick(null, 2, 2);
        assertEquals(2, overlay.list.getAdapter().getCount());
        assertEquals("Sports Two", name(overlay, 1));
    }

    @Test public void channelOfAnotherFolderSwitchesTheSamePlayerInPlace() throws Exception {
        Player4KActivity activity = launch();
        // Kept to show the switch reuses this ExoPlayer rather than making a new one.
        ExoPlayer player = activity.player;
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        activity.liveOverlay.folderList.performItemClick(null, 2, 2);
        activity.liveOverlay.list.performItemClick(null, 1, 1);
        assertFalse(activity.isFinishing());
        assertSame(player, activity.player);
        // The activity and the overlay both now track category 2.
        assertEquals("2", activity.categoryId);
        assertEquals("2", activity.liveOverlay.keyValue);
        assertEquals(provider.base() + "/live/u/p/22.ts", ready(activity).player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Numbers count within the folder: Sports Two is row 1 of Sports, so 002, not its catalog
        // row 3.
        assertEquals("002 | Sports Two", activity.liveOverlay.headerText.getText().toString());
    }

    @Test public void failedStreamsAreRetriedWatchedAndEndedAndTheMenuReopensAfterAPick() throws Exception {
        Player4KActivity activity = flutterPlayer("1", false, "31", "32", "41");
        // 31 has no file, so its start fails and the zap controller counts its first reconnect.
        until(() -> activity.zapController.retries == 1);
        // Giving 31 the valid stream bytes lets the reconnect succeed.
        write(data, "live/31.ts", Files.readAllBytes(new File(data, "live/11.ts").toPath()));
        // Idles 1.1 s so the pending reconnect runs.
        idle(1100);
        ready(activity);
        // Reaching ready resets the retry count.
        assertEquals(0, activity.zapController.retries);
        activity.playChannel(1);
        // Channel 32 never becomes ready, so after 12 s SeekRunnable adds index 1 to
        // unsupportedSet and reloads it with access-unit detection; 12.1 s lets it fire.
        idle(12100);
        assertTrue(activity.unsupportedSet.contains(1));
        // That watchdog retry alone does not end the player.
        assertFalse(activity.isFinishing());
        activity.playChannel(2);
        // Channel 41's HTML ends the player, and its result intent carries action error.
        until(activity::isFinishing);
        assertEquals("error", shadowOf(activity).getResultIntent().getStringExtra("action"));

        // Another folder's channels come from the provider; a pick with the menu open hands over
        // to the next player, which opens with its menu.
        Player4KActivity picking = flutterPlayer("1", false, "11");
        key(picking, KeyEvent.KEYCODE_DPAD_LEFT);
        // In this player, folder position 1 resolves to category 2, as the catId below shows.
        picking.liveOverlay.folderList.performItemClick(null, 1, 1);
        until(() -> picking.liveOverlay.list.getAdapter().getCount() == 2);
        // Row 1 there is not played here but returned as a pick result with catId 2 and index 1.
        picking.liveOverlay.list.performItemClick(null, 1, 1);
        Intent result = shadowOf(picking).getResultIntent();
        assertEquals("pick", result.getStringExtra("action"));
        assertEquals("2", result.getStringExtra("catId"));
        assertEquals(1, result.getIntExtra("index", -1));
        assertTrue(flutterPlayer("2", false, "21", "22").liveOverlay.isShowing());
    }

    @Test public void guideShowsNowAndNextInTheAppLanguageAndProbesLog() throws Exception {
        // The guide labels follow kaser_locale: en first, ar later.
        app.getSharedPreferences("kaser_locale", 0).edit().putString("locale", "en").commit();
        // Turns on guide fetching, which setup turned off, plus both probe logs.
        ShadowSystemProperties.override("debug.kaser.epg", "1");
        ShadowSystemProperties.override("debug.kaser.epgprobe", "1");
        ShadowSystemProperties.override("debug.kaser.liveprobe", "1");
        Player4KActivity activity = launch();
        LinearLayout infoPanel = activity.liveOverlay.infoPanel;
        // Checks every 100 ms until the info bar has four children and its guide block, child 2,
        // is shown.
        until(() -> {
            idle(100);
            return infoPanel.getChildCount() == 4 && ((LinearLayout) infoPanel.getChildAt(2)).getVisibility() == View.VISIBLE;
        });
        LinearLayout guide = (LinearLayout) infoPanel.getChildAt(2);
        String now = ((TextView) guide.getChildAt(0)).getText().toString();
        // The Now line collapses the double space of Morning  News and closes the title with
        // U+2069, the pop-directional-isolate mark.
        assertTrue(now, now.startsWith("Now  ") && now.endsWith("Morning News\u2069"));
        assertTrue(((TextView) guide.getChildAt(2)).getText().toString().startsWith("Next  "));
        int progress = ((ProgressBar) guide.getChildAt(1)).getProgress();
        // News One is halfway through its 20-minute slot, so progress sits near 500.
        assertTrue(progress > 400 && progress < 600);

        app.getSharedPreferences("kaser_locale", 0).edit().putString("locale", "ar").commit();
        // Up moves to channel 12, whose only programme is Later, and the guide redraws in the ar
        // locale.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        until(() -> {
            idle(100);
            return ((TextView) guide.getChildAt(2)).getText().toString().contains("Later");
        });
        // The Next line now begins with the ar text asserted here instead of Next.
        assertTrue(((TextView) guide.getChildAt(2)).getText().toString().startsWith("\u0627\u0644\u062a\u0627\u0644\u064a"));
        // Channel 12 has nothing on now, so the Now line is hidden.
        assertEquals(View.GONE, guide.getChildAt(0).getVisibility());
        // 4 streams, 2 with an epg id; 3 of the 4 sampled channels (11, 12, 21) have guide rows.
        until(() -> logged("KaserEpg", "probe streams: total=4 withEpgId=2"));
        assertTrue(logged("KaserEpg", "probe: sample=4 withGuide=3"));
        assertTrue(logged("KaserEpg", "probe xmltv: channels=2 programmes=3"));
        assertTrue(logged("KaserLiveProbe", "channelNames=list2["));
    }

    /**
     * Whether any ShadowLog entry under the tag contains the text.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    @Test public void searchFiltersTheChannelListIgnoringCaseAccentsAndDigitForms() throws Exception {
        Player4KActivity activity = launch();
        LiveOverlay overlay = activity.liveOverlay;
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // CAFE 2 has to fold case, the accent and the Arabic-Indic two of channel 12's name, so
        // exactly one row stays.
        overlay.searchBox.setText("CAFE 2");
        until(() -> {
            idle(50);
            return overlay.list.getAdapter().getCount() == 1;
        });
        assertEquals("Caf\u00e9 \u0662", name(overlay, 0));
        // Filtered row 0 maps back to the channel's own index 1, not 0.
        overlay.list.performItemClick(null, 0, 0);
        assertEquals(1, activity.selection.index);
        // The original filter is usable right after construction, before the background fill.
        String[] titles = new String[20000];
        // The match sits last among 20000 titles, so the filter has to reach the end on its own.
        Arrays.fill(titles, "Sport");
        titles[19999] = "Caf\u00e9 \u0662";
        assertEquals(19999, new TitleSearch(titles).kaserOriginalFilter("cafe 2")[0]);
    }

    @Test public void touchPhoneGetsTwoColumnsTapToggleFillAndNoAnimation() throws Exception {
        // The device now reports a touchscreen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        Player4KActivity activity = flutterPlayer("1", true, "11");
        LiveOverlay overlay = activity.liveOverlay;
        // The player opens with no enter animation.
        assertEquals(0, shadowOf(activity).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN).enterAnim);
        // Resize mode 3 is AspectRatioFrameLayout's RESIZE_MODE_FILL.
        assertEquals(3, activity.playerView.getResizeMode());
        assertEquals(2, activity.resizeIndex);
        // A tap on the overlay root toggles the menu, and with touch the actions row stays hidden.
        overlay.root.performClick();
        assertTrue(overlay.isShowing());
        assertEquals(View.GONE, overlay.actions.getVisibility());
        // After 300 ms, the folder column (child 0) and the channel column (child 2) share one
        // width within 1 px.
        idle(300);
        View folders = overlay.panel.getChildAt(0), channels = overlay.panel.getChildAt(2);
        assertTrue(folders.getLayoutParams().width > 0);
        assertEquals(folders.getLayoutParams().width, channels.getLayoutParams().width, 1);
        LinearLayout row = (LinearLayout) overlay.list.getAdapter().getView(0, null, overlay.list);
        // The first cell of a channel row is 26 dp wide.
        assertEquals(activity.dpToPx(26), row.getChildAt(0).getLayoutParams().width);
        overlay.root.performClick();
        assertFalse(overlay.isShowing());

        // Picking a channel of another folder finishes this player with the static-close extra and
        // no exit animation.
        overlay.folderList.performItemClick(null, 1, 1);
        until(() -> overlay.list.getAdapter().getCount() == 2);
        overlay.list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertTrue(activity.getIntent().getBooleanExtra("evo.live.static_close", false));
        assertEquals(0, shadowOf(activity).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE).exitAnim);
    }

    @Test public void dubsOfAFlutterPlayerReachNativeOnesAndLeavingRecordsHistory() throws Exception {
        flutterPlayer("1", false, "11").onBackPressed();
        // Leaving a Flutter player stores its dubs in kaser_live_native.
        assertTrue(app.getSharedPreferences("kaser_live_native", 0).getString("dubs", "").contains("\"101.ts\""));
        Player4KActivity activity = launch();
        // The native player gets only Dub A with its .ts key; the .m3u8 dub does not reach it.
        assertEquals(list("Dub A"), activity.dubNames);
        assertEquals(list(provider.base() + "/live/u/p/101.ts"), activity.dubKeys);
        // The menu's action opens the dub panel, which Back closes before it leaves.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // The menu's first action swaps the menu for the dub panel.
        activity.liveOverlay.actions.getChildAt(0).performClick();
        assertFalse(activity.liveOverlay.isShowing());
        assertEquals(View.VISIBLE, activity.dubPanel.getVisibility());
        // Back first closes the dub panel and leaves the activity open.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.dubPanel.getVisibility());
        assertFalse(activity.isFinishing());
        // Up switches to channel 12; 400 ms later Back leaves, and the newest history entry is
        // that channel, keyed kind 0 and id 12.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        idle(400);
        activity.onBackPressed();
        JSONObject head = new JSONArray(app.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString("flutter." + SCOPE + "_history", "[]")).getJSONObject(0);
        assertEquals("0:12", head.getString("key"));
        assertEquals("Caf\u00e9 \u0662", head.getString("name"));
    }

    @Test public void catalogKeepsLiveRowsOfFiveOrMoreInFileOrder() {
        LiveCatalog.Data current = LiveCatalog.ready();
        // Category ids stay strings in file order, and the object entry is gone.
        assertEquals(Arrays.asList("1", "2"), current.catIds);
        assertEquals(Arrays.asList("News", "Sports"), current.catNames);
        assertEquals("[11, 12, 21, 22]", Arrays.toString(current.ids));
        // byCat maps a category id to catalog rows: News holds rows 0 and 1.
        assertEquals("[0, 1]", Arrays.toString(current.byCat.get("1")));
        // url(3) builds row 3's stream URL, id 22, from the profile's host, user and password.
        assertEquals(provider.base() + "/live/u/p/22.ts", current.url(3));
        // rowById maps stream id 21 back to row 2.
        assertEquals(Integer.valueOf(2), current.rowById.get(21));
    }

    @Test public void startChannelIsTheNewestLiveHistoryEntryStillInTheCatalog() {
        LiveCatalog.Data current = LiveCatalog.ready();
        // With no history yet the result is null.
        assertEquals(null, LiveSession.lastWatched(app, current));
        String key = "flutter." + SCOPE + "_history";
        // Entries newest first: kind 1 (id 21), the unknown id 99 and the id-less entry are passed
        // over, so id 22 wins over 11 and yields [2, 1].
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString(key,
                "[{\"kind\":1,\"id\":21},{\"kind\":0,\"id\":99},{\"kind\":0},{\"kind\":0,\"id\":22},{\"kind\":0,\"id\":11}]").commit();
        assertEquals("[2, 1]", Arrays.toString(LiveSession.lastWatched(app, current)));
        // Unparsable history also gives null rather than an error.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString(key, "{broken").commit();
        assertEquals(null, LiveSession.lastWatched(app, current));
    }

    @Test public void shortGuideKeepsValidTitledRowsByStart() throws Exception {
        // For channel 21 the ended, inverted and untitled slots are dropped, and First Half
        // (whitespace collapsed, starting now) sorts before Second (a minute later).
        List<LiveEpg.Prog> guide = LiveEpg.fetch(LiveCatalog.ready().prefix, 21);
        assertEquals(2, guide.size());
        assertEquals("First Half", guide.get(0).title);
        assertEquals("Second", guide.get(1).title);
    }
}
