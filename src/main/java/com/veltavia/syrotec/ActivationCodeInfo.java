/*
 * The activation code that the Flutter screens show: load stores the given playlist id, the code of
 * the activation now in use, as "flutter.code" in the Flutter preferences. RemoteReloadActivity
 * calls it after switching "flutter.active" and writes the previous value back on a rollback.
 */
package com.veltavia.syrotec;

import android.content.Context;

public final class ActivationCodeInfo {
    private ActivationCodeInfo() {}

    public static void load(Context context, String id) throws Exception {
        if (!context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.code", id).commit()) throw new Exception("code");
    }
}
