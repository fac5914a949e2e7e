/*
 * Shared pieces for the app's ExoPlayers: one OkHttp client for every player (client, built on
 * first use), and the device tests that choose the smaller buffer profile: isLowRam (the system's
 * low-RAM flag) and isLargeDevice (a large screen or a TV, where set-top boxes have little memory).
 */
package unnamed;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

public final class ExoSupport {
    private static OkHttpClient shared;

    public static final Supplier<Object> client = ExoSupport::shared;

    private ExoSupport() {}

    private static synchronized OkHttpClient shared() {
        if (shared == null) {
            shared = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
        }
        return shared;
    }

    public static boolean isLowRam(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    public static boolean isLargeDevice(Context context) {
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
                || uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
