/*
 * The settings screen's language action, as TvSidebarRemote and SettingsViewRelease call it:
 * updated sees each semantics update, key is offered the keys the rail leaves (true consumes),
 * kaserFixReleaseIfDetached drops a native view that left its window. The settings rail and its
 * language row are not built yet, so for now nothing is held, no key is consumed and nothing is
 * released.
 */
package com.veltavia.syrotec;

import android.view.KeyEvent;
import android.view.View;

public final class SettingsLanguageAction {
    private SettingsLanguageAction() {}

    static void updated(Object bridge) {
    }

    static boolean key(KeyEvent event) {
        return false;
    }

    public static void kaserFixReleaseIfDetached(View view) {
    }
}
