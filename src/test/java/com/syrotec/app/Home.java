package com.syrotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldetor.fix.SemanticsHub;
import com.raldetor.fix.Tuning;
import com.raldetor.fix.activation.LocaleChoiceCache;
import com.raldetor.refresh.ContentRefreshGate;
import com.veltavia.syrotec.ActivationStorage;
import com.veltavia.syrotec.OriginalLocaleRefresh;

import flutter.host.AccessibilityBridge.Node;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test side of the home host: the state a successful activation leaves, MainActivity started on the engine stand-in, and Dart's part. */
public final class Home {
    public static final String SCOPE = "es-0123456789abcdef0123456789abcdef";

    private Home() {}

    /** What a successful activation leaves behind; host is the playlist's provider. */
    public static void activate(Context c, String host) throws JSONException {
        c.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().putString("flutter.active", SCOPE).commit();
        c.getSharedPreferences("adam_activation_session", Context.MODE_PRIVATE).edit().putLong("accepted." + SCOPE, 1_700_000_000L).commit();
        try (ActivationStorage storage = new ActivationStorage(c)) {
            storage.write(new JSONArray().put(new JSONObject().put("id", SCOPE).put("status", "active").put("expDate", 0)
                    .put("host", host).put("username", "u").put("password", "p")).toString());
        }
    }

    /**
     * Process-wide state kept by earlier tests in this JVM is cleared, as in a fresh process: no
     * locale watcher, no fresh picker choice, no semantics dispatch timed by an earlier test's clock.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        set(Tuning.class, "scaleReady", false);
        set(Tuning.class, "app", null);
        set(ContentRefreshGate.class, "instance", null);
        set(SemanticsHub.class, "lastRun", 0L);
        set(SemanticsHub.class, "scheduled", false);
        set(OriginalLocaleRefresh.class, "active", null);
        LocaleChoiceCache.clear();
    }

    public static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static ActivityController<MainActivity> start() throws Exception {
        freshProcess();
        activate(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.windowFocusChanged(true);
        return home;
    }

    /** The catalog Dart writes for the active playlist; live holds the live channel rows. */
    public static File catalog(Context c, String live) throws IOException {
        File dir = new File(c.getFilesDir(), "pl_" + SCOPE);
        dir.mkdirs();
        String[] files = {"live_cats.json", "[[\"1\",\"News\"]]", "movie_cats.json", "[[\"2\",\"Films\"]]",
                "series_cats.json", "[[\"3\",\"Shows\"]]", "live.jsonl", live, "movies.json", "[[1,\"A film\"]]",
                "series.json", "[[2,\"A show\"]]"};
        for (int i = 0; i < files.length; i += 2)
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Home on a 1920x1080 screen: the Movies, Series and Live TV tiles. */
    public static Node[] home(String... more) {
        Node[] nodes = new Node[3 + more.length];
        nodes[0] = node(1, "Movies", 100, 300, 500, 600, true);
        nodes[1] = node(2, "Series", 600, 300, 1000, 600, true);
        nodes[2] = node(3, "Live TV", 1100, 300, 1500, 600, true);
        for (int i = 0; i < more.length; i++) nodes[3 + i] = node(4 + i, more[i], 100, 700, 1500, 800, false);
        return nodes;
    }

    public static Node node(int id, String label, int left, int top, int right, int bottom, boolean clickable) {
        return new Node(id, label, new Rect(left, top, right, bottom), clickable, false);
    }

    /** Dart shows a screen: its semantics tree reaches the bridge, then the posted dispatches run. */
    public static void show(MainActivity home, Node... nodes) {
        home.engine.jni.updateSemantics(nodes);
        idle(1000);
    }

    /** Runs the main looper until the background work behind check is done, for at most 5 s. */
    public static boolean until(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 250 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        return check.getAsBoolean();
    }

    /** The first view under view whose text is text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
