/*
 * Tests two live-TV rules. KaserFixCollections.load fetches stream folders from an IptvProvider
 * built on a temporary folder, and KaserFixPlayerErrors.liveError decides between reconnecting and
 * leaving a Player4KActivity. Both lean on the Robolectric main looper, which the load test idles
 * in a loop until its callback reports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.PlaybackException;

import com.syrotec.app.Player4KActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IptvProvider;

@RunWith(RobolectricTestRunner.class)
public class KaserFixRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The callback fills a one-slot array. The loop idles the main looper and sleeps 10 ms up to
     * 300 times, about 3 s; a null return means no report arrived.
     */
    private static Boolean load(EvoLiveCollections.Session session, List<String> ids) throws Exception {
        Boolean[] result = new Boolean[1];
        KaserFixCollections.load(session, ids, 0, 0, "s", ok -> result[0] = ok);
        for (int i = 0; i < 300 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result[0];
    }

    @Test public void collectionsKeepWhatLoadedAfterARetryRoundAndFailOnlyWhenNothingDid() throws Exception {
        File data = tmp.newFolder();
        Files.write(new File(data, "accounts.json").toPath(), "{\"u\": {\"password\": \"p\"}}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "streams.json").toPath(), ("[{\"stream_id\": 1, \"name\": \"A\", \"category_id\": \"1\"},"
                + " {\"stream_id\": 2, \"name\": \"B\", \"category_id\": \"2\"}]").getBytes(StandardCharsets.UTF_8));
        try (IptvProvider provider = new IptvProvider(data)) {
            // The session URL ends in "/live/u/p/", matching the account "u" with password "p"
            // written to accounts.json.
            EvoLiveCollections.Session session = new EvoLiveCollections.Session(provider.base() + "/live/u/p/");
            session.section = "s";
            // A mutable list is needed because load removes the ids that never loaded, here x, y
            // and z, and a fixed-size Arrays.asList would reject the removal.
            List<String> ids = new ArrayList<>(Arrays.asList("1", "x", "2", "y", "z"));
            assertTrue(load(session, ids));
            assertEquals(Arrays.asList("1", "2"), ids);
            assertEquals("B", session.folders.get("2").get(0).name);
            // When no id in the batch loads, including a batch of a single id, load reports false.
            assertFalse(load(session, new ArrayList<>(Arrays.asList("x", "y"))));
            assertFalse(load(session, new ArrayList<>(Arrays.asList("x"))));
            // A batch of an older generation stops without reporting.
            Boolean[] stale = new Boolean[1];
            KaserFixCollections.load(session, new ArrayList<>(Arrays.asList("1")), 0, 1, "s", ok -> stale[0] = ok);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(stale[0]);
        }
    }

    @Test public void decoderErrorsRetryOnceContainerErrorsLeaveOthersReconnect() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://127.0.0.1:9/live/u/p/1.ts"));
        // The request reaches the activity through PendingRequests under "k", the same key the
        // intent carries in "syrotec.player.request".
        PlayerRequest request = new PlayerRequest(urls, new ArrayList<>(Arrays.asList("One")), 0, new boolean[] {true},
                new ArrayList<>(), new ArrayList<>(), true, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), "1", "News");
        synchronized (PendingRequests.INSTANCE) {
            PendingRequests.pending = new MapEntry("k", request);
        }
        Player4KActivity activity = Robolectric.buildActivity(Player4KActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), Player4KActivity.class).putExtra("syrotec.player.request", "k"))
                .setup().get();
        LiveState state = activity.getZapController();
        // Reset so that the counts below start from zero, whatever setup did to the state.
        state.retries = 0;
        state.recovering = false;
        // 4001 (decoder init failed) spends the one decoder retry: retries becomes 1 and
        // recovering is set.
        KaserFixPlayerErrors.liveError(state, activity, new PlaybackException("", null, 4001));
        assertEquals(1, state.retries);
        assertTrue(state.recovering);
        // While a reconnect is pending, a listed error only reconnects.
        KaserFixPlayerErrors.liveError(state, activity, new PlaybackException("", null, 4003));
        assertEquals(2, state.retries);
        assertFalse(activity.isFinishing());
        // 2004 (bad HTTP status) counts one more retry, reaching 3.
        KaserFixPlayerErrors.liveError(state, activity, new PlaybackException("", null, 2004));
        assertEquals(3, state.retries);
        state.recovering = false;
        // With recovering cleared, a second decoder error leaves, and the result intent carries
        // action "error".
        KaserFixPlayerErrors.liveError(state, activity, new PlaybackException("", null, 4003));
        assertTrue(state.left);
        assertEquals("error", shadowOf(activity).getResultIntent().getStringExtra("action"));
    }
}
