package com.veltavia.syrotec;

import static com.veltavia.syrotec.ActivationRun.launch;
import static com.veltavia.syrotec.ActivationRun.scene;
import static com.veltavia.syrotec.ActivationRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ActivationPanel;

/** The rules the sign-in jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class KaserLoginRulesTest {
    private static final String[] CODES = {"invalid_credentials", "subscription_expired", "already_assigned",
        "device_key_mismatch", "unauthorized", "device_unavailable", "device_deleted", "device_banned", "pilot_only",
        "maintenance", "no_hosts", "provider_unavailable", "rate_limited", "http_consent_required", "connection"};

    @Test public void errorGivesOneMessagePerGroupOfCodesAndTheDefaultForUnknownOnes() {
        Set<String> messages = new HashSet<>();
        for (String code : CODES) messages.add(KaserLogin.error(code));
        assertEquals(9, messages.size());
        assertEquals("اسم المستخدم أو كلمة المرور غير صحيحة.", KaserLogin.error("invalid_credentials"));
        assertEquals("محاولات كثيرة. حاول بعد بضع دقائق.", KaserLogin.error("rate_limited"));
        for (String code : new String[] {"unauthorized", "device_unavailable", "device_deleted", "device_banned", "pilot_only"})
            assertEquals(KaserLogin.error("device_key_mismatch"), KaserLogin.error(code));
        assertEquals(KaserLogin.error("maintenance"), KaserLogin.error("no_hosts"));
        assertEquals(KaserLogin.error("connection"), KaserLogin.error("service"));
        assertEquals(KaserLogin.error("connection"), KaserLogin.error("no_such_code"));
    }

    @Test public void providerBaseTakesOnlyAPlainOriginOfTheScheme() {
        assertTrue(KaserLogin.providerBase("https://tv.example:8443", "https"));
        assertTrue(KaserLogin.providerBase("http://tv.example/path/", "http"));
        assertFalse(KaserLogin.providerBase("http://tv.example", "https"));
        assertFalse(KaserLogin.providerBase("https://user:pass@tv.example", "https"));
        assertFalse(KaserLogin.providerBase("https://tv.example/?a=1", "https"));
        assertFalse(KaserLogin.providerBase("https://tv.example/#top", "https"));
        assertFalse(KaserLogin.providerBase("https:///path", "https"));
        assertFalse(KaserLogin.providerBase("not a uri", "https"));
    }

    private static long retries() {
        return ShadowLog.getLogsForTag("AdamActivation").stream().filter(log -> log.msg.startsWith("initialization retry")).count();
    }

    @Test public void initRetryWaitsFiveThenTenThenTwentySeconds() throws Exception {
        // An unreachable panel: a free port that nothing listens on.
        ActivationPanel closed = ActivationRun.panel();
        closed.close();
        ActivationActivity activity = launch(true).get();
        until(() -> scene(activity) != null);
        TextView status = scene(activity).status;
        String unprepared = status.getText().toString();
        for (int delay : new int[] {5, 10, 20}) {
            long before = retries();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay * 1000L - 100));
            assertEquals(before, retries());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(before + 1, retries());
            until(() -> unprepared.equals(status.getText().toString()));
        }
    }

    @Test public void stringsAreEnglishUnlessArabicIsChosen() {
        Context context = RuntimeEnvironment.getApplication();
        String expired = KaserLogin.error("subscription_expired");
        assertEquals(expired, KaserLoginStrings.t(context, expired));
        context.getSharedPreferences("kaser_locale", 0).edit().putString("locale", "en").commit();
        assertEquals("This subscription has expired.", KaserLoginStrings.t(context, expired));
        for (String code : CODES) {
            String english = KaserLoginStrings.t(context, KaserLogin.error(code));
            assertFalse(english, english.matches(".*[\\u0600-\\u06ff].*"));
        }
        assertEquals("Device Key", KaserLoginStrings.t(context, "Device Key"));
        TextView view = new TextView(context);
        KaserLoginStrings.status(view, "جارٍ التحميل…");
        assertNotEquals("جارٍ التحميل…", view.getText().toString());
    }
}
