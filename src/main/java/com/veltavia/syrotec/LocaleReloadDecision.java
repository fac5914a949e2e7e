/*
 * Decides whether a change of the UI language restarts the app: once per change away from the
 * language it booted with, and only from a focused screen. failed gives the claim back when the
 * restart could not be started.
 */
package com.veltavia.syrotec;

final class LocaleReloadDecision {
    final boolean bootArabic;
    private boolean claimed;

    LocaleReloadDecision(boolean bootArabic) {
        this.bootArabic = bootArabic;
    }

    synchronized boolean claim(boolean arabic, boolean focused) {
        if (arabic == bootArabic || !focused || claimed) return false;
        claimed = true;
        return true;
    }

    synchronized void failed() {
        claimed = false;
    }
}
