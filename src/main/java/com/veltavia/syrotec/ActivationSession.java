/*
 * The state of the stored activation's session, kept in the "adam_activation_session" preferences:
 * "accepted.<id>" holds the session epoch the panel accepted, "blocked.<id>" the time (ms) the panel
 * refused it, and "manual_required" and "logout_pending" ask for a fresh manual sign-in. preflight
 * asks the panel whether the stored session still stands; a refusal is stored as blocked.
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class ActivationSession {
    static final String PREFS = "adam_activation_session";

    private ActivationSession() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean blocked(Context context, String id) {
        return prefs(context).getLong("blocked." + id, 0L) != 0;
    }

    public static boolean manualRequired(Context context) {
        return prefs(context).getBoolean("manual_required", false);
    }

    /**
     * True when the session is blocked: the panel refused it now, or, when the panel cannot be
     * reached, it was refused before. Runs on a worker thread (ActivationFix.preflight).
     */
    public static boolean preflight(Context context, String id) {
        try {
            ActivationActivity.request("/activation/session", ActivationActivity.identity(context)
                    .put("activation", id).put("sessionEpoch", prefs(context).getLong("accepted." + id, 0L)), true);
            return false;
        } catch (KaserLogin.Failure failure) {
            // "connection" is the client's own code for an unusable answer, not the panel's word.
            if ("connection".equals(failure.code)) return blocked(context, id);
            Log.i("AdamActivation", "session refused: " + failure.code);
            prefs(context).edit().putLong("blocked." + id, System.currentTimeMillis()).commit();
            return true;
        } catch (Exception exception) {
            return blocked(context, id);
        }
    }

    /** Records the session epoch the panel accepted and clears every earlier refusal or request. */
    static void accepted(Context context, String id, long sessionEpoch) {
        if (!prefs(context).edit().putLong("accepted." + id, sessionEpoch).remove("blocked." + id)
                .remove("manual_required").remove("logout_pending").commit())
            throw new IllegalStateException("session");
    }
}
