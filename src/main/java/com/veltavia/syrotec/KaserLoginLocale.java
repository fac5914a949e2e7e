/*
 * The app's UI language: Arabic unless English was chosen. The choice is kept in the
 * "kaser_locale" preferences under "locale" ("ar" or "en"); LocaleChoiceCache holds a fresh choice
 * for its short window so a caller right after the picker sees it at once. open shows the picker,
 * tied to its activity so it goes with it.
 */
package com.veltavia.syrotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.raldetor.fix.activation.LocaleChoiceCache;
import com.raldetor.fix.activation.LocaleDialogGuard;
import com.raldetor.fix.activation.SheetLifecycle;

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

    /** Shows the language picker once per activity; a new choice is stored, then onChanged runs. */
    public static void open(Activity activity, Runnable onChanged) {
        if (LocaleDialogGuard.showing(activity)) return;
        String current = arabic(activity) ? "ar" : "en";
        AlertDialog.Builder picker = new AlertDialog.Builder(activity)
                .setTitle("ar".equals(current) ? "\u0644\u063a\u0629 \u0627\u0644\u062a\u0637\u0628\u064a\u0642" : "App language")
                .setSingleChoiceItems(new String[] {"\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "English"},
                        "ar".equals(current) ? 0 : 1, (dialog, which) -> {
                            dialog.dismiss();
                            String chosen = which == 0 ? "ar" : "en";
                            if (chosen.equals(current)) return;
                            activity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                    .edit().putString(KEY, chosen).commit();
                            LocaleChoiceCache.put(chosen);
                            onChanged.run();
                        });
        // Dismissed with its activity, so a destroyed screen leaves no picker behind.
        SheetLifecycle.watch(LocaleDialogGuard.show(picker), activity);
    }
}
