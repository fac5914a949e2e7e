/*
 * Robolectric tests of the activation start screen, each launched through ActivationRun against an
 * ActivationPanel on loopback that @Before creates and @After closes. The tests move time with the
 * main looper's clock, poll with until, and read the shown scene, its texts and shared
 * preferences. Failure cases close the panel, replace it with a subclass that changes one answer,
 * or seed stored activation state before launch.
 */
package com.veltavia.syrotec;

import static com.veltavia.syrotec.ActivationRun.content;
import static com.veltavia.syrotec.ActivationRun.launch;
import static com.veltavia.syrotec.ActivationRun.scene;
import static com.veltavia.syrotec.ActivationRun.signIn;
import static com.veltavia.syrotec.ActivationRun.texts;
import static com.veltavia.syrotec.ActivationRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

import stubs.ActivationPanel;

/** The six jobs of the start screen, each run from the launcher with the panel stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    /**
     * The status text expected when initialization cannot reach the panel, as the retry test
     * shows.
     */
    private static final String UNPREPARED = "تعذّر تجهيز الدخول. تحقّق من الاتصال وأعد المحاولة.";
    private ActivationPanel panel;

    @Before public void panel() throws Exception { panel = ActivationRun.panel(); }

    @After public void close() { panel.close(); }

    /**
     * Advances the main looper's fake clock by whole seconds, running the tasks due in that time.
     */
    private static void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void startPlaysTheIntroUntilItEndsThenShowsTheDeviceCard() throws Exception {
        // The intro plays first, and 6 s of looper time let it end before the device card appears.
        ActivationActivity activity = launch(false).get();
        assertTrue(content(activity) instanceof KaserLoginIntro);
        idle(6);
        until(() -> scene(activity) != null);
        String mac = activity.getSharedPreferences("adam_activation", 0).getString("mac", "");
        // The stored MAC must be six upper-case hex pairs joined by colons, and the card must show
        // it.
        assertTrue(mac, mac.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}"));
        assertTrue(texts(scene(activity)).contains(mac));
        assertTrue(scene(activity).submit.isEnabled());

        // The other launcher variant is only created at first, so its content background can be
        // checked before the lifecycle continues and a scene appears.
        ActivityController<ActivationActivity> controller = ActivationRun.launcher(true).create();
        ActivationActivity recovery = controller.get();
        assertEquals(0xff100d10, ((ColorDrawable) content(recovery).getBackground()).getColor());
        controller.start().postCreate(null).resume().visible();
        until(() -> scene(recovery) != null);
    }

    @Test public void initFailureRetriesOnANetworkChangeAndBecomesReadyOnceThePanelAnswers() throws Exception {
        // With the panel closed, initialization fails: the status shows the failure text and
        // submit is disabled.
        panel.close();
        ActivationActivity activity = launch(false).get();
        KaserLoginScene failed = signIn(activity);
        assertEquals(UNPREPARED, failed.status.getText().toString());
        assertFalse(failed.submit.isEnabled());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tells every registered network callback that network 77 became available, which logs a
        // retry.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(77));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("AdamActivation").stream()
                .anyMatch(log -> log.msg.equals("network available; retrying initialization now")));
        // The panel is still down, so the retry fails again and the status text stays the same.
        until(() -> UNPREPARED.equals(failed.status.getText().toString()));
        panel = ActivationRun.panel();
        // The network retry was the first; the next comes after the second delay, 10 s.
        idle(10);
        until(() -> scene(activity) != failed);
        assertTrue(scene(activity).submit.isEnabled());
        assertEquals("", scene(activity).status.getText().toString());
    }

    @Test public void signInPromptsForEmptyFieldsAndShowsThePanelsRefusal() throws Exception {
        KaserLoginScene scene = signIn(launch(false).get());
        scene.submit.performClick();
        assertEquals("أدخل اسم المستخدم وكلمة مرور الاشتراك.", scene.status.getText().toString());
        scene.user.setText("viewer");
        scene.password.setText("secret");
        // The panel refuses these credentials. Submit is disabled while the request runs and
        // enabled again once the refusal text shows.
        scene.submit.performClick();
        assertFalse(scene.submit.isEnabled());
        until(scene.submit::isEnabled);
        assertEquals(KaserLogin.error("invalid_credentials"), scene.status.getText().toString());
    }

    @Test public void keyWatchPollsWithFocusShowsTheRefusalAndRotatesFromTheTile() throws Exception {
        // key[0] is the device key the panel assigns, null until set. key[1] records the
        // rotateDeviceKey value of the last assigned request.
        String[] key = {null, null};
        panel.close();
        panel = ActivationRun.point(new ActivationPanel(ActivationRun.keystore(), ActivationRun.password()) {
            @Override protected JSONObject answer(String path, JSONObject body) throws JSONException {
                // Other paths, and every call made while no key is set, get the normal answer.
                if (key[0] == null || !path.equals("/a/activation/assigned")) return super.answer(path, body);
                key[1] = body.optString("rotateDeviceKey", null);
                return new JSONObject().put("ok", true).put("deviceKey", key[0]);
            }
        });
        ActivityController<ActivationActivity> controller = launch(false);
        KaserLoginScene scene = signIn(controller.get());
        idle(7);
        // Without window focus, the tile keeps its first text after 7 s. Gaining focus starts the
        // polling, which then shows the unavailable text and disables the tile.
        assertEquals("جارٍ التحميل…", scene.pairCode.getText().toString());
        controller.windowFocusChanged(true);
        idle(6);
        until(() -> "غير متاح".equals(scene.pairCode.getText().toString()));
        assertFalse(scene.pairCode.isEnabled());

        key[0] = "123456";
        // Once the panel assigns 123456, a poll within the next 25 s shows it.
        idle(25);
        until(() -> "123456".equals(scene.pairCode.getText().toString()));
        // Clicking the tile asks for confirmation. Confirming shows an ellipsis, and within 10 s
        // the assigned request carries the shown key as rotateDeviceKey.
        scene.pairCode.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("تغيير مفتاح الجهاز؟", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("…", scene.pairCode.getText().toString());
        idle(10);
        until(() -> "123456".equals(key[1]));
    }

    @Test public void storedActivationIsAskedAboutAndItsRefusalStoresItBlocked() throws Exception {
        // The state a successful activation leaves, written by the test.
        String id = "es-0123456789abcdef0123456789abcdef";
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.active", id).commit();
        // Marks this id as accepted in the session preferences.
        app.getSharedPreferences("adam_activation_session", 0).edit().putLong("accepted." + id, 1).commit();
        try (ActivationStorage storage = new ActivationStorage(app)) {
            // The stored record points at port 1 on loopback.
            storage.write(new JSONObject().put("id", id).put("status", "active").put("expDate", 0)
                    .put("host", "https://127.0.0.1:1").toString());
        }
        ActivityController<ActivationActivity> controller = ActivationRun.launcher(false).create();
        ActivationActivity activity = controller.get();
        // Before start, the content is a bare View rather than the intro.
        assertEquals(View.class, content(activity).getClass());
        controller.start().postCreate(null).resume().visible();
        until(() -> scene(activity) != null);
        // The check refuses the stored activation. The id is then stored as blocked, the sign-in
        // scene is ready, and no other activity starts.
        assertTrue(ActivationSession.blocked(app, id));
        assertTrue(scene(activity).submit.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void englishChoiceMakesEveryTextOnTheScreenEnglish() throws Exception {
        // Chooses English before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("kaser_locale", 0).edit().putString("locale", "en").commit();
        ActivityController<ActivationActivity> controller = launch(false);
        KaserLoginScene scene = signIn(controller.get());
        controller.windowFocusChanged(true);
        // Submitting with empty fields puts the prompt text on the scene as well.
        scene.submit.performClick();
        idle(2);
        until(() -> "Unavailable".equals(scene.pairCode.getText().toString()));
        assertTrue(texts(scene).toString(), texts(scene).containsAll(java.util.Arrays.asList(
                "Sign in", "Username", "Subscription username", "Password", "Log in", "MAC", "Device Key",
                "Enter the subscription username and password.")));
        // No text may contain a character from the Arabic block U+0600 to U+06FF.
        for (String text : texts(scene)) assertFalse(text, text.matches(".*[\\u0600-\\u06ff].*"));
    }
}
