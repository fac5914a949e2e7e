/*
 * Caches the login screen's bitmaps under LOCK. scene and asset load through ActivationActivity's
 * static helpers only when nothing usable is cached, and preload records the owning activity and
 * warms the scene, cinema and logo images. release clears the cache for the owner, or when the
 * owner has been collected, so a later activity's art survives an earlier one's destruction.
 */
package com.raldetor.fix.activation;

import android.app.Activity;
import android.graphics.Bitmap;

import com.veltavia.syrotec.ActivationActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class LoginArt {

  public static void preload(Activity activity) {
    try {
      synchronized (LOCK) {
        owner = new WeakReference<>(activity);
      }
      scene(activity);
      asset(activity, CINEMA);
      asset(activity, LOGO);
    } catch (Throwable ignored) {
    }
  }

  public static Bitmap scene(Activity activity) {
    synchronized (LOCK) {
      // A recycled bitmap counts as missing and is reloaded; a null load is stored as null, so the
      // next call tries again.
      if (scene != null && !scene.isRecycled()) {
        return scene;
      }
      scene = ActivationActivity.kaserFixSceneArt(activity);
      return scene;
    }
  }

  public static Bitmap asset(Activity activity, String path) {
    synchronized (LOCK) {
      Bitmap cached = ASSETS.get(path);
      if (cached != null && !cached.isRecycled()) {
        return cached;
      }
      Bitmap bitmap = ActivationActivity.kaserFixAsset(activity, path);
      // Null results are not cached, so a failed path is retried on the next call.
      if (bitmap != null) {
        ASSETS.put(path, bitmap);
      }
      return bitmap;
    }
  }

  // Drops the cached art unless another activity has claimed it since.
  public static void release(Activity activity) {
    synchronized (LOCK) {
      Activity current = owner.get();
      if (current == null || current == activity) {
        // The bitmaps are only dereferenced here, not recycled.
        scene = null;
        ASSETS.clear();
        owner = new WeakReference<>(null);
      }
    }
  }

  static final String SCENE = "kaser/signin-scene.jpg";
  static final String LOGO = "kaser/logo.png";
  static final String CINEMA =
      "flutter_assets/assets/images/login_design.jpg";

  private static final Object LOCK = new Object();
  private static final Map<String, Bitmap> ASSETS = new HashMap<>();

  private static Bitmap scene;
  private static WeakReference<Activity> owner = new WeakReference<>(null);

  private LoginArt() {}
}
