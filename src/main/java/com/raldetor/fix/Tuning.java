/*
 * Chooses a reduced render resolution for TV devices, applies it to rendering code, and reads a
 * few tuning overrides from system properties or global settings. attachSurface must run first. It
 * captures the application context that prop needs for its settings fallback, fixes the scale once
 * through decideScale, and starts PosterCache, LiveProbe and LiveCatalog. Until then, or while the
 * scale stays at 1, px, dpr and root return their input unchanged. After that, px shrinks the
 * surface buffer, dpr shrinks the pixel ratio, and root enlarges the root transform by the inverse
 * factor.
 */
package com.raldetor.fix;

import com.raldetor.fix.live.LiveCatalog;
import com.raldetor.fix.live.LiveProbe;

public final class Tuning {

  static final float DEFAULT_SCALE = 0.8333f;
  static final int DEFAULT_START_BUFFER_MS = 2500;

  // Reads a tuning value from the "debug.kaser." system property, falling back to Settings.Global.
  public static String prop(String name) {
    try {
      Object v = java.lang.Class.forName("android.os.SystemProperties")
        .getMethod("get", java.lang.String.class, java.lang.String.class)
        .invoke(null, "debug.kaser." + name, "");
      // An empty result means the property is unset, so the lookup falls through to global
      // settings.
      if (v instanceof java.lang.String && !((java.lang.String) v).isEmpty()) {
        return (java.lang.String) v;
      }
    } catch (java.lang.Throwable ignored) {
    }
    // app stays null until attachSurface runs, so earlier calls consult system properties only.
    android.content.Context app = Tuning.app;
    if (app != null) {
      try {
        java.lang.String v = android.provider.Settings.Global.getString(
          app.getContentResolver(), "kaser_" + name);
        if (v != null) {
          return v;
        }
      } catch (java.lang.Throwable ignored) {
      }
    }
    // Callers treat the empty string as "use the built-in default".
    return "";
  }

  static boolean isTv(android.content.Context c) {
    return c != null
      && (c.getResources().getConfiguration().uiMode
          & android.content.res.Configuration.UI_MODE_TYPE_MASK)
        == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
  }

  // The reduced render scale only applies on TV devices.
  private static void decideScale(android.content.Context c) {
    if (scaleReady) {
      return;
    }
    float f = DEFAULT_SCALE;
    java.lang.String v = prop("scale");
    if (!v.isEmpty()) {
      try {
        f = java.lang.Float.parseFloat(v.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    // The negated range test also rejects NaN. For example, "0.3" becomes 1.0, an unparsable value
    // keeps 0.8333, and any value on a non-TV device becomes 1.0.
    if (!(f >= 0.5f && f <= 1.0f) || !isTv(c)) {
      f = 1.0f;
    }
    scale = f;
    // This flag is written after scale, so a thread that reads scaleReady as true through the
    // volatile field also sees the chosen scale.
    scaleReady = true;
    android.util.Log.i("KaserTuning", "render scale=" + f);
  }

  private static volatile float scale = 1.0f;
  private static volatile boolean scaleReady;
  private static volatile android.content.Context app;

  public static void attachSurface(android.view.SurfaceView sv) {
    try {
      android.content.Context c = sv.getContext();
      // Only the first surface's context is captured, and the application context is stored rather
      // than the activity.
      if (app == null && c != null) {
        app = c.getApplicationContext();
      }
      decideScale(c);
      PosterCache.start(app);
      LiveProbe.catalog(app);
      LiveCatalog.start(app);
      // At full scale no buffer resizing is needed; 0.999 allows for float rounding.
      if (scale >= 0.999f) {
        return;
      }
      // Keeps the surface buffer at the scaled size whenever the view is laid out anew.
      sv.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
        private int lastW = -1;
        private int lastH = -1;

        @Override
        public void onLayoutChange(
            android.view.View v,
            int l,
            int t,
            int r,
            int b,
            int ol,
            int ot,
            int or,
            int ob) {
          int w = r - l;
          int h = b - t;
          // Zero-size layouts and layouts that keep the same size are skipped, so setFixedSize
          // runs only when the size really changes.
          if (w <= 0 || h <= 0 || (w == lastW && h == lastH)) {
            return;
          }
          lastW = w;
          lastH = h;
          ((android.view.SurfaceView) v)
              .getHolder()
              .setFixedSize(px(w), px(h));
        }
      });
    } catch (Throwable t) {
      // scaleReady may already be true; forcing scale to 1 makes active() false, so px, dpr and
      // root pass values through.
      scale = 1.0f;
      android.util.Log.w("KaserTuning", "render scale disabled", t);
    }
  }

  private static boolean active() {
    return scaleReady && scale < 0.999f;
  }

  public static int px(int full) {
    if (!active() || full <= 0) {
      return full;
    }
    // For example, with 0.8333 a width of 1920 becomes 1600 and 1080 becomes 900; max(1, …) keeps
    // a tiny positive size from rounding to 0.
    return java.lang.Math.max(1, java.lang.Math.round((float) full * scale));
  }

  public static float dpr(float full) {
    return active() ? full * scale : full;
  }

  public static void root(float[] root) {
    if (!active() || root == null || root.length < 16) {
      return;
    }
    // For 0.8333 the inverse is about 1.2, applied to x and y only; arrays shorter than 16 cannot
    // hold a 4x4 matrix and are left alone.
    float inv = 1f / scale;
    android.opengl.Matrix.scaleM(root, 0, inv, inv, 1f);
  }

  public static int startBuffer(int systemDefaultMs) {
    int ms = DEFAULT_START_BUFFER_MS;
    java.lang.String v = prop("startbuf");
    if (!v.isEmpty()) {
      try {
        ms = java.lang.Integer.parseInt(v.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    // Out-of-range values fall back to the smaller of the system default and 2500. With a system
    // default of 5000, "100" and "8000" both give 2500; with no override and a default of 2000,
    // the result is 2000.
    if (ms < 250 || ms > systemDefaultMs) {
      ms = java.lang.Math.min(systemDefaultMs, DEFAULT_START_BUFFER_MS);
    }
    return ms;
  }

  public static boolean semantics(java.lang.Object renderer, boolean configured) {
    // Setting "nosem" to "1" disables semantics outright, without consulting SemanticsGate.
    if ("1".equals(prop("nosem"))) {
      return false;
    }
    return SemanticsGate.filter(renderer, configured);
  }

  private Tuning() {}
}
