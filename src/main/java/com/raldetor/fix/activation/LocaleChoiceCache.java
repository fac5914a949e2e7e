/*
 * Holds the last locale given to put for a short window measured on elapsedRealtime, so wall-clock
 * changes do not shift its age. For example, after a put at 10_000 ms, get returns the locale at
 * 10_999 and null at 11_000.
 */
package com.raldetor.fix.activation;

import android.os.SystemClock;

public final class LocaleChoiceCache {

  public static synchronized void put(String locale) {
    value = locale;
    putTimeMs = SystemClock.elapsedRealtime();
  }

  // Returns the cached choice only while it is younger than TTL_MS.
  public static synchronized String get() {
    if (value == null) {
      return null;
    }
    long age = SystemClock.elapsedRealtime() - putTimeMs;
    return age < TTL_MS ? value : null;
  }

  public static synchronized void clear() {
    value = null;
  }

  static final long TTL_MS = 1_000L;

  private static String value;
  private static long putTimeMs;

  private LocaleChoiceCache() {}
}
