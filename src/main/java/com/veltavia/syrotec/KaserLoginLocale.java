/*
 * The app's UI language: Arabic unless English was chosen. The choice is kept in the
 * "kaser_locale" preferences under "locale" ("ar" or "en"); LocaleChoiceCache holds a fresh choice
 * for its short window so a caller right after the picker sees it at once.
 */
package com.veltavia.syrotec;

import android.content.Context;

import com.raldetor.fix.activation.LocaleChoiceCache;

public final class KaserLoginLocale {
    static final String PREFS = "kaser_locale";
    static final String KEY = "locale";

    private KaserLoginLocale() {}

    /** Cheap and safe on any thread: SharedPreferences are cached in memory after the first read. */
    public static boolean arabic(Context context) {
        String locale = LocaleChoiceCache.get();
        if (locale == null) {
            locale = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "ar");
        }
        return !"en".equals(locale);
    }
}
