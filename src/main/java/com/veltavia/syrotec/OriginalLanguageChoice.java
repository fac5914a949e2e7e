/*
 * The public choose() reads the locale setting, passes it to OriginalLocaleRefresh.watch, and
 * delegates to the two-argument form.
 */
package com.veltavia.syrotec;

import android.content.Context;

/** Swaps the UI library for its English build when the app is not set to Arabic. */
public final class OriginalLanguageChoice {
    private OriginalLanguageChoice() {
    }

    /**
     * Only an exact "libapp.so" is renamed; any other name, including null, is returned unchanged.
     */
    static Object choose(Object name, boolean arabic) {
        return !arabic && "libapp.so".equals(name) ? "libkaser_ui_en.so" : name;
    }

    public static Object choose(Context activity, Object name) {
        boolean arabic = KaserLoginLocale.arabic(activity);
        OriginalLocaleRefresh.watch(activity, arabic);
        return choose(name, arabic);
    }
}
