package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.ActivationPanel;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest {
    @Test public void pollsEveryTwentyToTwentyThreeSecondsWhileInFrontAndStartsNothing() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        try (ActivationPanel panel = ActivationRun.point(new ActivationPanel(ActivationRun.keystore(), ActivationRun.password()) {
            @Override protected JSONObject answer(String path, JSONObject body) throws JSONException {
                if (path.equals("/a/activation/commands")) polls.incrementAndGet();
                return super.answer(path, body);
            }
        })) {
            ActivityController<ActivationActivity> screen = ActivationRun.launch(true);
            List<Integer> seen = new ArrayList<>();
            for (int second = 1; second <= 80; second++) {
                if (second == 50) screen.pause();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Lets a poll started in this second reach the panel before counting.
                for (Thread thread : Thread.getAllStackTraces().keySet())
                    if (thread.getName().equals("kaser-remote-commands")) thread.join();
                if (polls.get() > seen.size()) seen.add(second);
            }
            assertEquals(2, seen.size());
            int first = seen.get(0), gap = seen.get(1) - first;
            assertTrue("first poll at " + first + " s", first >= 20 && first <= 23);
            assertTrue("next poll " + gap + " s later", gap >= 20 && gap <= 23);
            assertEquals("command poll failed: unauthorized", ShadowLog.getLogsForTag("EvoRefresh").get(0).msg);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
