/*
 * Caches the installed versionCode as a string once and copies it into JSON request bodies under
 * "version".
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the installed Android versionCode and adds it to login requests as the version field. */
public final class KaserLoginBuild {
    /**
     * Volatile so a value set by read on one thread is seen by add on another; it stays null until
     * a positive code is read.
     */
    private static volatile String value;

    private KaserLoginBuild() {}

    public static void read(Context context) {
        if (value != null) return;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older releases fall back to the int field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            if (code > 0) value = Long.toString(code);
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    public static String code() { return value; }

    public static void add(JSONObject body) throws JSONException {
        String build = value;
        // With no code read, the body is left without a version field.
        if (build != null) body.put("version", build);
    }
}
