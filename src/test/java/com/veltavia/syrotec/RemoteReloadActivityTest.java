package com.veltavia.syrotec;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ActivationPanel;

@RunWith(RobolectricTestRunner.class)
public class RemoteReloadActivityTest {
    @Test public void refusedReloadShowsBackAcksFailedAndKeepsThePreviousPlaylist() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String id = "es-0123456789abcdef0123456789abcdef", list = "[{\"id\":\"" + id + "\",\"status\":\"Active\"}]";
        SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        flutter.edit().putString("flutter.active", id).putString("flutter.code", "old-code").putString("flutter.playlists", list).commit();
        new ActivationStorage(app).write(list);
        app.getSharedPreferences(KaserLoginLocale.PREFS, Context.MODE_PRIVATE).edit().putString(KaserLoginLocale.KEY, "en").commit();
        List<String> asked = new CopyOnWriteArrayList<>();
        try (ActivationPanel panel = ActivationRun.point(new ActivationPanel(ActivationRun.keystore(), ActivationRun.password()) {
            @Override protected JSONObject answer(String path, JSONObject body) throws JSONException {
                asked.add(path + " " + body.optLong("seq"));
                return super.answer(path, body);
            }
        })) {
            for (long seq : new long[] {7, 0}) {
                RemoteReloadActivity screen = Robolectric.buildActivity(RemoteReloadActivity.class,
                        new Intent().putExtra("seq", seq)).setup().get();
                ActivationRun.until(() -> ActivationRun.texts(screen.findViewById(android.R.id.content)).contains("Back"));
                assertEquals(Arrays.asList("Could not refresh your playlist. Your saved data is safe. Go back and try again from the panel later.",
                        "Back"), ActivationRun.texts(screen.findViewById(android.R.id.content)));
                SharedPreferences ack = RemoteSync.prefs(app);
                assertEquals(Arrays.asList(seq, seq, "failed"), Arrays.asList(ack.getLong("applied_seq", -1),
                        ack.getLong("ack_seq", -1), ack.getString("ack_state", null)));
            }
        }
        assertEquals(Arrays.asList("/a/activation/refresh 7"), asked);
        assertEquals(Arrays.asList(id, "old-code", list, list), Arrays.asList(flutter.getString("flutter.active", null),
                flutter.getString("flutter.code", null), flutter.getString("flutter.playlists", null), new ActivationStorage(app).read()));
    }
}
