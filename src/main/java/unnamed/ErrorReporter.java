/*
 * Reports a player failure that leaves nothing to show. It logs the code and throws, so the
 * caller's onCreate ends the screen with the "error" result.
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    private static final String TAG = "KaserPlayer";

    private ErrorReporter() {}

    public static void report(String code) {
        Log.w(TAG, code);
        throw new IllegalStateException(code);
    }
}
