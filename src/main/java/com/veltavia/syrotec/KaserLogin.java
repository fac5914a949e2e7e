/*
 * Runs the device activation and subscription login screen: it builds styled views, checks input
 * and sends JSON POSTs to a fixed activation panel over HTTPS. show sets up the scene and, for a
 * remembered device, starts watch, a self-rescheduling poll that fetches the device key and any
 * pending pickup and may then call attempt. attempt works on a background thread: it stores pickup
 * and partner context in ThreadLocals, then calls activity.kaserAuthenticate. login reads those
 * ThreadLocals, so they only take effect when login runs on that same thread, and attempt's
 * finally clears them. watch sets captureWatch so that login throws WatchContext carrying the
 * identity body instead of sending any request.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldetor.fix.Reflect;
import com.raldetor.fix.Tuning;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class KaserLogin {
    /**
     * Base URL that post prefixes to every path except "/owner-relink-pilot", which goes to its
     * own endpoint.
     */
    static final String PANEL = "https://activation-panel.example/a";
    private static final String PANEL_ORIGIN = "https://activation-panel.example";
    /**
     * Set by attempt only for http origins and read by login only when backgroundPickup is true;
     * being per-thread, concurrent attempts never see each other's value.
     */
    private static final ThreadLocal<String> confirmedProvider = new ThreadLocal<>();
    /**
     * Holds {request id, answer} for a partner pickup; login sends it as
     * partnerRequest/partnerAction and skips the register call while it is set.
     */
    private static final ThreadLocal<String[]> partnerDecision = new ThreadLocal<>();
    /**
     * When true on the current thread, login builds the identity and throws WatchContext before
     * any network call.
     */
    static final ThreadLocal<Boolean> captureWatch = new ThreadLocal<>();
    static final ThreadLocal<String> expectedAssignment = new ThreadLocal<>();
    static final ThreadLocal<String> expectedProvider = new ThreadLocal<>();

    /**
     * The panel address, or the same path on the origin that the "panel" setting names
     * (Tuning.prop: system property debug.kaser.panel or global setting kaser_panel).
     */
    static String panel(String address) {
        String origin = Tuning.prop("panel");
        return origin.isEmpty() ? address : origin + address.substring(PANEL_ORIGIN.length());
    }

    static boolean providerBase(String origin, String scheme) {
        try {
            URI uri = new URI(origin);
            return scheme.equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Carries a machine-readable code that callers branch on and that error turns into text; the
     * exception message is always the same.
     */
    static final class Failure extends Exception {
        final String code;
        Failure(String code) { super("Login failed"); this.code = code; }
    }

    /**
     * Thrown only to carry the identity JSON out of kaserAuthenticate back to watch, which catches
     * it and caches the body.
     */
    static final class WatchContext extends Exception {
        final JSONObject body;
        WatchContext(JSONObject body) { this.body = body; }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12 at density 2.75 gives 33.
     */
    static int dp( Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded rectangle with a 14 px corner, the given fill, and a stroke of width pixels.
     */
    static GradientDrawable box( int color, int stroke, int width) {
        GradientDrawable box = new GradientDrawable(); box.setColor(color); box.setCornerRadius(14);
        box.setStroke(width, stroke); return box;
    }

    /**
     * The focused state must be added first because a StateListDrawable uses the first matching
     * entry, and the empty state set matches everything.
     */
    static StateListDrawable framed() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_focused }, box(0xff21191e, 0xffe7bc69, 3));
        drawable.addState(new int[] {}, box(0xff181317, 0xff59454e, 1)); return drawable;
    }

    static TextView label( Activity activity, String value, int size) {
        TextView label = new TextView(activity); label.setGravity(Gravity.CENTER); label.setTextColor(0xfff4e8c8);
        label.setTextSize(size); label.setText(value); return label;
    }

    /**
     * setSaveEnabled(false) keeps typed text, including passwords, from being restored after the
     * view is recreated. Password fields end with IME_ACTION_DONE, which the listener in show
     * turns into a submit.
     */
    static EditText field( Activity activity, String hint, boolean password) {
        EditText input = new EditText(activity); input.setHint(KaserLoginStrings.t(activity, hint));
        input.setHintTextColor(0xffb8bdc7); input.setTextColor(Color.WHITE); input.setTextSize(16); input.setSingleLine();
        input.setSaveEnabled(false); input.setId(View.generateViewId()); input.setBackground(framed());
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        input.setImeOptions(password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        input.setPadding(dp(activity, 12), 0, dp(activity, 12), 0); return input;
    }

    /**
     * If KaserLoginIntro.hold returns true, show returns at once; the lambda passed to it
     * re-enters show with the same arguments.
     */
    public static void show(ActivationActivity activity, String notice, boolean rememberDevice) {
        if (KaserLoginIntro.hold(activity, () -> show(activity, notice, rememberDevice))) return;
        KaserLoginScene scene = new KaserLoginScene(activity, notice, rememberDevice);
        EditText user = scene.user, password = scene.password;
        Button submit = scene.submit; TextView status = scene.status;
        activity.setContentView(scene);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Only a remembered device starts with focus on the username field.
        if (rememberDevice) user.requestFocus();
        submit.setOnClickListener(view -> {
            // The username is trimmed but the password is not, so spaces inside or around a
            // password are sent as typed.
            String username = user.getText().toString().trim(), pass = password.getText().toString();
            if (username.isEmpty() || pass.isEmpty()) {
                KaserLoginStrings.status(status, "أدخل اسم المستخدم وكلمة مرور الاشتراك.");
                return;
            }
            // submit stays disabled while the request runs; attempt enables it again only on
            // failure, since success launches.
            submit.setEnabled(false); KaserLoginStrings.status(status, "جارٍ التحقق من الاشتراك…");
            ((android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(password.getWindowToken(), 0);
            // Empty request, answer, origin and assignment make this a plain credential login, so
            // login uses the password path.
            attempt(activity, scene, username, pass, "", "", "", "");
        });
        password.setOnEditorActionListener((v, actionId, event) -> {
            // Only submits while submit is enabled, so pressing Done during a request does not
            // start a second one.
            if (actionId == EditorInfo.IME_ACTION_DONE && submit.isEnabled()) { submit.performClick(); return true; }
            return false;
        });
        // Polling for the device key runs only for remembered devices.
        if (rememberDevice) watch(activity, scene);
    }

    /**
     * Polls the assignment endpoint on a worker thread and applies each result on the main thread.
     * The first run comes 800 ms after show, and each run schedules the next one.
     */
    private static void watch(ActivationActivity activity, KaserLoginScene scene) {
        android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
        KaserLoginStrings.status(scene.pairCode, "جارٍ التحميل…");
        scene.postDelayed(new Runnable() {
            // These fields persist because the same Runnable is posted again each time: auth
            // caches the identity body, tried and again throttle pickups, recovered limits
            // re-registration to once, lastState suppresses repeated log lines, and
            // showingOwnerRef tracks whether status shows a reference.
            JSONObject auth; String tried = "", lastState = "";
            boolean recovered, showingOwnerRef; long again;
            boolean attached() { return !activity.isDestroyed() && !activity.isFinishing() && scene.isAttachedToWindow(); }
            @Override public void run() {
                if (!attached()) return;
                // While the window lacks focus or a login is in flight, the poll does no network
                // work and only checks again every 6 s.
                if (!activity.hasWindowFocus() || !scene.submit.isEnabled()) { ui.postDelayed(this, 6000); return; }
                new Thread(() -> {
                    JSONObject assigned = null; String state = "identity", reference = "";
                    try {
                        // The identity body is captured once through captureWatch; the empty
                        // credentials never reach the server because login throws before posting.
                        if (auth == null) {
                            captureWatch.set(true);
                            try { activity.kaserAuthenticate("", "", false); } catch (WatchContext context) { auth = context.body; }
                            finally { captureWatch.remove(); }
                        }
                        if (auth != null) {
                            // Works on a copy so rotateDeviceKey is never stored in the cached
                            // auth.
                            JSONObject body = new JSONObject(auth.toString()); String rotate = scene.rotateKey;
                            if (rotate != null) body.put("rotateDeviceKey", rotate);
                            try { assigned = post("/activation/assigned", body); }
                            catch (Failure failure) {
                                // Recovery happens only for "unauthorized", only once per watch,
                                // and never during a key rotation; any other failure goes to the
                                // outer catch.
                                if (!"unauthorized".equals(failure.code) || recovered || rotate != null) throw failure;
                                // Re-register once, then ask for the assignment again.
                                recovered = true;
                                JSONObject registration = new JSONObject(auth.toString());
                                // Registration drops the two watch-only flags that login added to
                                // the captured body.
                                registration.remove("wantsDeviceKey"); registration.remove("watchPickup");
                                post("/activation/register", registration);
                                assigned = post("/activation/assigned", body);
                            }
                            // "ready" needs a six-digit key; any other key leaves the state
                            // "not_issued".
                            state = Reflect.matches(assigned.optString("deviceKey", ""), "[0-9]{6}") ? "ready" : "not_issued";
                        }
                    } catch (Failure failure) {
                        // Known failure codes are kept as the state, and all others become
                        // "service". For "unauthorized" or "device_key_mismatch" on one fixed MAC
                        // value, a relink reference is requested. A 16-character hex reference is
                        // grouped as 4-4-4-4, so "0123456789ABCDEF" becomes "0123-4567-89AB-CDEF",
                        // and any error there leaves it empty.
                        state = Arrays.asList("device_key_mismatch", "identity_conflict", "device_deleted", "device_banned",
                                "pilot_only", "unauthorized", "maintenance", "rate_limited").contains(failure.code) ? failure.code : "service";
                        if (auth != null && ("unauthorized".equals(state) || "device_key_mismatch".equals(state))
                                && "00:00:5E:00:53:01".equals(auth.optString("mac"))) {
                            try {
                                String visibleRef = post("/owner-relink-pilot", auth).optString("reference", "");
                                if (Reflect.matches(visibleRef, "[A-F0-9]{16}")) reference = visibleRef.substring(0, 4)
                                        + "-" + visibleRef.substring(4, 8) + "-" + visibleRef.substring(8, 12) + "-" + visibleRef.substring(12);
                            } catch (Exception ignored) {}
                        }
                    } catch (Exception exception) { state = exception instanceof javax.net.ssl.SSLException ? "tls" : exception instanceof java.io.IOException ? "network" : state; }
                    // Copies into effectively final locals for the UI lambda. In the catch above,
                    // SSLException is checked before IOException because it is a subclass, so TLS
                    // errors map to "tls", other IO errors to "network", and anything else keeps
                    // the current state.
                    String result = state; JSONObject body = assigned; String backendRef = reference;
                    ui.post(() -> {
                        if (!attached()) return;
                        // Logs only when the state changes, not on every poll.
                        if (!lastState.equals(result)) { lastState = result; Log.i("KaserKeyUI", "key-state=" + result); }
                        if (body == null && activity.hasWindowFocus() && scene.submit.isEnabled()) {
                            // rate_limited and network/tls get their own texts; every other
                            // failure shares the generic unavailable text.
                            boolean limited = "rate_limited".equals(result), offline = "network".equals(result) || "tls".equals(result);
                            String failureText = limited ? "المحاولة لاحقًا" : offline ? "تعذّر الاتصال" : "غير متاح";
                            scene.pairCode.setEnabled(false); scene.pairCode.setFocusable(false); scene.pairCode.setOnClickListener(null);
                            KaserLoginStrings.status(scene.pairCode, failureText);
                            scene.pairCode.setContentDescription(KaserLoginStrings.t(activity, "مفتاح الجهاز: ") + KaserLoginStrings.t(activity, failureText));
                            // showingOwnerRef is set so that a later successful key clears this
                            // reference from status.
                            if (!backendRef.isEmpty()) {
                                showingOwnerRef = true; scene.status.setText((KaserLoginStrings.arabic(activity) ? "مرجع إعادة الربط: " : "Install reference: ") + backendRef);
                            }
                        }
                        if (body != null && activity.hasWindowFocus() && scene.submit.isEnabled()) {
                            String deviceKey = body.optString("deviceKey", "");
                            if (Reflect.matches(deviceKey, "[0-9]{6}")) {
                                if (showingOwnerRef) {
                                    showingOwnerRef = false; scene.status.setText("");
                                }
                                // A newer identity/key wins even if an older confirmation is still open.
                                if (scene.rotateKey != null && !scene.rotateKey.equals(deviceKey)) scene.rotateKey = null;
                                // While a rotation is pending the key tile is disabled and shows
                                // an ellipsis; the next poll sends rotateDeviceKey. If the server
                                // returns a different key, the pending rotation is dropped first.
                                scene.pairCode.setEnabled(scene.rotateKey == null); scene.pairCode.setFocusable(true);
                                scene.pairCode.setText(scene.rotateKey == null ? deviceKey : "…");
                                scene.pairCode.setContentDescription(scene.rotateKey == null
                                        ? KaserLoginStrings.t(activity, "مفتاح الجهاز ") + deviceKey + KaserLoginStrings.t(activity, "، اضغط لتغييره")
                                        : KaserLoginStrings.t(activity, "جارٍ تغيير مفتاح الجهاز"));
                                // Confirming stores the shown key as scene.rotateKey, so the next
                                // poll asks the server to replace it.
                                scene.pairCode.setOnClickListener(view -> new android.app.AlertDialog.Builder(activity)
                                        .setTitle(KaserLoginStrings.t(activity, "تغيير مفتاح الجهاز؟"))
                                        .setMessage(KaserLoginStrings.t(activity, "لن يفتح المفتاح القديم صفحة الموزّع. سيبقى MAC وقوائمك كما هي."))
                                        .setNegativeButton(KaserLoginStrings.t(activity, "إلغاء"), null)
                                        .setPositiveButton(KaserLoginStrings.t(activity, "تغيير المفتاح"), (dialog, which) -> {
                                            scene.rotateKey = deviceKey; scene.pairCode.setEnabled(false); scene.pairCode.setText("…");
                                            scene.pairCode.setContentDescription(KaserLoginStrings.t(activity, "جارٍ تغيير مفتاح الجهاز"));
                                        }).show());
                            } else {
                                scene.pairCode.setEnabled(false); scene.pairCode.setFocusable(false); scene.pairCode.setOnClickListener(null);
                                KaserLoginStrings.status(scene.pairCode, "غير متاح");
                                scene.pairCode.setContentDescription(KaserLoginStrings.t(activity, "مفتاح الجهاز غير متاح بعد"));
                            }
                            // A pickup is acted on only while a valid device key result is showing
                            // and no login is in flight.
                            JSONObject pickup = body.optJSONObject("pickup");
                            if (pickup != null) {
                                String request = pickup.optString("request", ""), assignment = pickup.optString("assignment", ""),
                                        origin = pickup.optString("origin", ""), attempt = request + "|" + assignment + "|" + origin;
                                // Exactly one form is accepted: a 32-hex request with no
                                // assignment, or no request with an assignment shaped
                                // "32hex:digits".
                                boolean valid = (Reflect.matches(request, "[a-f0-9]{32}") && assignment.isEmpty())
                                        || (request.isEmpty() && Reflect.matches(assignment, "[a-f0-9]{32}:[0-9]+"));
                                // The same pickup is retried at most once a minute.
                                if (valid && (providerBase(origin, "http") || providerBase(origin, "https"))
                                        && (!attempt.equals(tried) || SystemClock.elapsedRealtime() >= again)) {
                                    // The same request|assignment|origin string is retried only
                                    // after 60 s, while a different one runs at once. For example,
                                    // elapsedRealtime 100000 sets again to 160000.
                                    tried = attempt; again = SystemClock.elapsedRealtime() + 60_000L;
                                    // A request pickup answers "accept", while an assignment
                                    // pickup sends an empty answer. attempt disables submit, which
                                    // pauses this poll until it fails or launches.
                                    attempt(activity, scene, "", "", request, valid && request.isEmpty() ? "" : "accept", origin, assignment);
                                }
                            }
                        }
                        // Reschedules even when nothing was shown: every 25 s after a failure,
                        // every 10 s once a body arrived.
                        ui.postDelayed(this, body == null ? 25_000L : 10_000L);
                    });
                }, "kaser-assignment-watch").start();
            }
        }, 800L);
    }

    /**
     * Reads the stored "flutter.active" value from the Flutter preferences file to choose between
     * the intro and a plain screen.
     */
    public static void opening(ActivationActivity activity) {
        Object active = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getAll().get("flutter.active");
        // An active playlist or a recovery launch shows a plain background instead of the intro.
        if ((active instanceof String && Reflect.matches((String) active, "es-[a-f0-9]{32}"))
                || activity.getIntent().getBooleanExtra("activation_recovery", false)) {
            // A plain dark background is used instead of the intro in this case.
            View neutral = new View(activity);
            neutral.setBackgroundColor(0xff100d10);
            activity.setContentView(neutral);
            return;
        }
        KaserLoginIntro.open(activity);
    }

    /**
     * Runs kaserAuthenticate on its own thread with the pickup context, then launches on success
     * or shows a status message mapped from the failure code.
     */
    private static void attempt(ActivationActivity activity, KaserLoginScene scene,
            String username, String password, String request, String answer, String origin, String assignment) {
        TextView status = scene.status;
        EditText passwordView = scene.password;
        scene.submit.setEnabled(false);
        new Thread(() -> {
            try {
                // The ThreadLocals are set on this new thread only, and the finally below removes
                // all four even on failure.
                if (!request.isEmpty())
                    partnerDecision.set(new String[] { request, answer });
                // expectedProvider is set for any origin, but confirmedProvider only for http, so
                // login treats an http pickup origin as already confirmed.
                if (!origin.isEmpty()) { expectedProvider.set(origin); if (providerBase(origin, "http")) confirmedProvider.set(origin); }
                if (!assignment.isEmpty()) expectedAssignment.set(assignment);
                // Passes true so login will use confirmedProvider and may accept a transportOffer.
                activity.kaserAuthenticate(username, password, true);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Clears the typed password before launching.
                    passwordView.setText("");
                    activity.kaserLaunch();
                });
            } catch (Exception exception) {
                // Anything other than Failure becomes "connection", which error maps to its
                // default message.
                String result = exception instanceof Failure ? ((Failure) exception).code : "connection";
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    scene.submit.setEnabled(true);
                    if ("pair_required".equals(result)) {
                        KaserLoginStrings.status(status, "أعطِ الموزّع رمز الربط الظاهر بجانب MAC.");
                    } else if ("host_changed".equals(result)) {
                        KaserLoginStrings.status(status, "تغيّر السيرفر في اللوحة. افتح الطلب من جديد.");
                    } else if ("partner_declined".equals(result)) {
                        KaserLoginStrings.status(status, "تم رفض طلب الربط. لم يتم تفعيل الجهاز.");
                    } else if ("no_assignment".equals(result)) {
                        KaserLoginStrings.status(status, "لم تُضَف قائمة لهذا الجهاز. بإمكانك الدخول بيوزر وباس الاشتراك.");
                    } else {
                        KaserLoginStrings.status(status, error(result));
                    }
                });
            } finally { partnerDecision.remove(); confirmedProvider.remove(); expectedAssignment.remove(); expectedProvider.remove(); }
        }, "kaser-login").start();
    }

    /**
     * Maps failure codes to user texts. Several device codes share one message, and unknown codes,
     * including "connection" and "service", get the default.
     */
    static String error(String code) {
        switch (code) {
            case "invalid_credentials": return "اسم المستخدم أو كلمة المرور غير صحيحة.";
            case "subscription_expired": return "انتهت صلاحية هذا الاشتراك.";
            case "already_assigned": return "سجّل الخروج من الاشتراك الحالي أولًا.";
            case "device_key_mismatch":
            case "unauthorized":
            case "device_unavailable":
            case "device_deleted":
            case "device_banned":
            case "pilot_only": return "هذا الجهاز غير متاح للدخول. تواصل مع الإدارة.";
            case "maintenance":
            case "no_hosts": return "تسجيل الدخول غير متاح من الإدارة حاليًا.";
            case "provider_unavailable": return "لم يردّ مزوّد الاشتراك. حاول لاحقًا.";
            case "rate_limited": return "محاولات كثيرة. حاول بعد بضع دقائق.";
            case "http_consent_required": return "سيرفر الاشتراك غير معتمد في هذا الإصدار. تواصل مع الإدارة.";
            default: return "تعذّر الاتصال بخدمة الاشتراك. حاول مجددًا.";
        }
    }

    /**
     * Posts the JSON body and returns the parsed response only for HTTP 200 with "ok": true;
     * otherwise it throws Failure with the server's "error" code or "connection".
     */
    static JSONObject post( String path, JSONObject body) throws Exception {
        String operation = "/owner-relink-pilot".equals(path)
                ? panel("https://activation-panel.example/owner-relink.php?client=1") : panel(PANEL) + path;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(operation)
                .openConnection();
        connection.setConnectTimeout(5000); connection.setReadTimeout(12000);
        return exchange(connection, body);
    }

    /**
     * Sends the JSON body on an opened panel connection, whose timeouts the caller has set, and
     * returns the answer as post does; the connection is closed at the end.
     */
    static JSONObject exchange(HttpsURLConnection connection, JSONObject body) throws Exception {
        try {
            // Redirects are not followed: a 3xx becomes Failure("connection") below.
            connection.setUseCaches(false); connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "KSR/1.0");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The UTF-8 byte length is declared up front, so the body is streamed with a fixed
            // Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new Failure("connection");
            // Status 400 and above read the error stream so the server's JSON error code can still
            // be parsed.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new Failure("connection");
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) {
                    // Responses are capped at 64 KiB; a larger body fails as "connection" before
                    // it is parsed.
                    if (output.size() + read > 65_536) throw new Failure("connection");
                    output.write(chunk, 0, read);
                }
                // A body that is not valid JSON throws JSONException rather than Failure.
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                if (status != 200 || !response.optBoolean("ok"))
                    throw new Failure(response.optString("error", "connection"));
                return response;
            } finally {
                if (input != null) input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds the identity, may register, then asks for the assigned playlist or checks the typed
     * credentials. It may repeat the request once for a transportOffer and once for a
     * partnerOffer, and finally checks the playlist.
     */
    public static JSONObject login( String identityId, String mac, String token, String identityKey, String user,
            String password, boolean backgroundPickup) throws Exception {
        JSONObject identity = new JSONObject().put("deviceId", identityId).put("mac", mac).put("token", token)
                .put("identityKey", identityKey).put("version", KaserLoginBuild.code()).put("hostProtocol", 1)
                .put("platform", "android");
        if (Boolean.TRUE.equals(captureWatch.get()))
            throw new WatchContext(identity.put("watchPickup", true).put("wantsDeviceKey", true));
        if (expectedAssignment.get() != null) identity.put("expectedAssignment", expectedAssignment.get());
        if (expectedProvider.get() != null) identity.put("expectedProvider", expectedProvider.get());
        String[] partnerRequest = partnerDecision.get();
        if (partnerRequest != null)
            identity.put("partnerRequest", partnerRequest[0]).put("partnerAction", partnerRequest[1]);
        // Registration is skipped when a partner decision or expected provider is present;
        // device_key_mismatch on register is tolerated, and other codes abort.
        if (partnerRequest == null && expectedProvider.get() == null) try { post("/activation/register", identity); }
        catch (Failure error) { if (!"device_key_mismatch".equals(error.code)) throw error; }
        // A confirmed provider is used only for background pickups; otherwise provider stays null
        // and the host must be https.
        String provider = backgroundPickup ? confirmedProvider.get() : null;
        if (provider != null) identity.put("confirmedProvider", provider);
        // Empty username and password select the assignment endpoint instead of the password
        // check.
        boolean assignedOnly = user.isEmpty() && password.isEmpty();
        String path = assignedOnly ? "/activation/assigned" : "/activation/password";
        if (!assignedOnly) identity.put("username", user).put("password", password);
        JSONObject response = post(path, identity);
        // A transportOffer is accepted only once, for an http origin, and only when no provider or
        // partner request is already set; the request is then repeated with confirmedProvider.
        if (response.has("transportOffer") && backgroundPickup && provider == null && partnerRequest == null) {
            provider = response.getJSONObject("transportOffer").getString("origin");
            if (!providerBase(provider, "http")) throw new Failure("connection");
            response = post(path, identity.put("confirmedProvider", provider));
        }
        if (assignedOnly && response.optBoolean("declined")) throw new Failure("partner_declined");
        // An unpaired offer, a malformed id, or an origin that is neither http nor https fails as
        // "pair_required". Otherwise the offer is accepted and the request repeated, and an http
        // origin also becomes the provider.
        if (assignedOnly && response.has("partnerOffer") && partnerRequest == null) {
            JSONObject partner = response.getJSONObject("partnerOffer"); String request = partner.optString("id", ""),
                    origin = partner.optString("origin", "");
            if (!partner.optBoolean("paired") || !Reflect.matches(request, "[a-f0-9]{32}")
                    || (!providerBase(origin, "http") && !providerBase(origin, "https")))
                throw new Failure("pair_required");
            identity.put("partnerRequest", request).put("partnerAction", "accept").put("expectedProvider", origin);
            if (providerBase(origin, "http")) {
                identity.put("confirmedProvider", origin);
                provider = origin;
            }
            response = post(path, identity);
        }
        // A transportOffer still present after the retries means the panel changed servers.
        if (response.has("transportOffer")) throw new Failure("host_changed");
        JSONObject playlist = response.getJSONObject("playlist"); String host = playlist.getString("host");
        // Accepts only an "es-" plus 32-hex id, sessionEpoch of at least 1, and userInfo.auth
        // equal to 1. Without a provider the host must be an https base; with one, the host must
        // be an http base equal to the provider.
        if (!Reflect.matches(playlist.getString("id"), "es-[a-f0-9]{32}")
                || playlist.getLong("sessionEpoch") < 1
                || (provider == null ? !providerBase(host, "https") : !providerBase(host, "http") || !host.equals(provider))
                || response.getJSONObject("userInfo").optInt("auth") != 1) throw new Failure("connection");
        // Assigned playlists must carry their own credentials, because none were typed.
        if (assignedOnly && (playlist.optString("username").isEmpty() || playlist.optString("password").isEmpty()))
            throw new Failure("connection");
        // For password logins, the typed credentials are written into the returned playlist.
        if (!assignedOnly) playlist.put("username", user).put("password", password);
        return response;
    }
}
