package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syrotec.app.Home;
import com.syrotec.app.MainActivity;
import com.syrotec.app.Player4KActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ActivationPanel;
import stubs.IptvProvider;
import unnamed.MapEntry;
import unnamed.PendingRequests;
import unnamed.PlayerRequest;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest {
    @Test public void pollsEveryTwentyToTwentyThreeSecondsWhileInFrontButNotUnderThePlayer() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        File data = Files.createTempDirectory("remote-sync").toFile();
        new File(data, "live").mkdirs();
        Files.write(new File(data, "accounts.json").toPath(), "{\"u\": {\"password\": \"p\"}}".getBytes("UTF-8"));
        byte[] ts = new byte[376];
        ts[0] = ts[188] = 0x47;
        Files.write(new File(data, "live/1.ts").toPath(), ts);
        try (IptvProvider provider = new IptvProvider(data); ActivationPanel panel = ActivationRun.point(new ActivationPanel(ActivationRun.keystore(), ActivationRun.password()) {
            @Override protected JSONObject answer(String path, JSONObject body) throws JSONException {
                if (path.equals("/a/activation/commands")) polls.incrementAndGet();
                return super.answer(path, body);
            }
        })) {
            ActivityController<MainActivity> home = Home.start();
            List<Integer> seen = new ArrayList<>();
            ActivityController<Player4KActivity> player = null;
            for (int second = 1; second <= 130; second++) {
                if (second == 50) {
                    home.pause();
                    ArrayList<String> urls = new ArrayList<>(Arrays.asList(provider.base() + "/live/u/p/1.ts"));
                    synchronized (PendingRequests.INSTANCE) {
                        PendingRequests.pending = new MapEntry("remote-sync", new PlayerRequest(urls, urls, 0, new boolean[] {true},
                                new ArrayList<>(), new ArrayList<>(), false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "1", "Films"));
                    }
                    player = Robolectric.buildActivity(Player4KActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                            Player4KActivity.class).putExtra("syrotec.player.request", "remote-sync")).setup();
                }
                if (second == 100) player.pause();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Lets a poll started in this second reach the panel before counting.
                for (Thread thread : Thread.getAllStackTraces().keySet())
                    if (thread.getName().equals("kaser-remote-commands")) thread.join();
                if (polls.get() > seen.size()) seen.add(second);
            }
            // Two polls on home, none while the player is in front (50 to 100 s), none once nothing is.
            assertFalse(player.get().isFinishing());
            assertEquals(2, seen.size());
            int first = seen.get(0), gap = seen.get(1) - first;
            assertTrue("first poll at " + first + " s", first >= 20 && first <= 23);
            assertTrue("next poll " + gap + " s later", gap >= 20 && gap <= 23);
            assertEquals("command poll failed: unauthorized", ShadowLog.getLogsForTag("EvoRefresh").get(0).msg);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
