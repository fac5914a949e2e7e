/*
 * Adjusts activation timing. It holds the session preflight to a 2.5 s deadline, shortens network
 * timeouts for preflight and identity requests, moves registration to a background task when a
 * stored activation exists, and keeps activation storage open while authentication runs. preflight
 * marks its worker thread in PREFLIGHT_THREAD, so the session timeout hooks called on that thread
 * cap their timeouts. REGISTERS links each activity to its background registration, which lets
 * register and beforeLogin wait for it. AUTH_IN_FLIGHT, raised by authBegin and lowered by
 * authEnd, controls when closeStorageLater really closes.
 */
package com.raldetor.fix.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.veltavia.syrotec.ActivationActivity;
import com.veltavia.syrotec.ActivationSession;
import com.veltavia.syrotec.ActivationStorage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActivationFix {

  // Runs the session preflight on a worker thread and falls back to the stored state after the deadline.
  public static boolean preflight(Context context, String id) {
    // A malformed id is answered false before any lookup.
    if (id == null || !id.matches("es-[a-f0-9]{32}")) {
      return false;
    }
    // An id already blocked in stored state returns true without starting a thread.
    if (ActivationSession.blocked(context, id)) {
      return true;
    }
    FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The marker lives only on the worker thread and is removed in finally once the call
        // returns.
        PREFLIGHT_THREAD.set(Boolean.TRUE);
        try {
          return ActivationSession.preflight(context, id);
        } finally {
          PREFLIGHT_THREAD.remove();
        }
      }
    });
    try {
      Thread thread = new Thread(task, "kaser-preflight");
      thread.setDaemon(true);
      thread.start();
    } catch (Throwable ignored) {
      // If no thread can be created, the preflight runs on the caller with no deadline.
      return ActivationSession.preflight(context, id);
    }
    try {
      // On timeout the task is not cancelled. Its daemon thread keeps running, may still update
      // stored state, and does not keep the process alive.
      return task.get(PREFLIGHT_DEADLINE_MS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ignored) {
      Log.w(TAG, "session preflight deadline reached; using stored state");
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } catch (java.lang.Exception ignored) {
    }
    // This re-reads stored state, which may differ from the earlier check if the worker updated it
    // before the deadline.
    return storedBlocked(context, id);
  }

  private static boolean storedBlocked(Context context, String id) {
    return id != null
        && id.matches("es-[a-f0-9]{32}")
        && ActivationSession.blocked(context, id);
  }

  public static void sessionConnectTimeout(
      HttpURLConnection connection, int timeoutMs) {
    // Only on the preflight thread, the connect timeout is capped at 2500 ms, for example 10_000
    // becomes 2500; other threads keep timeoutMs.
    connection.setConnectTimeout(
        Boolean.TRUE.equals(PREFLIGHT_THREAD.get())
            ? Math.min(timeoutMs, (int) PREFLIGHT_DEADLINE_MS)
            : timeoutMs);
  }

  public static void sessionReadTimeout(
      HttpURLConnection connection, int timeoutMs) {
    connection.setReadTimeout(
        Boolean.TRUE.equals(PREFLIGHT_THREAD.get())
            ? Math.min(timeoutMs, (int) (PREFLIGHT_DEADLINE_MS + 500L))
            : timeoutMs);
  }

  public static void activationConnectTimeout(
      HttpURLConnection connection, int timeoutMs) {
    connection.setConnectTimeout(
        isIdentity(connection) ? Math.min(timeoutMs, IDENTITY_CONNECT_MS) : timeoutMs);
  }

  public static void activationReadTimeout(
      HttpURLConnection connection, int timeoutMs) {
    connection.setReadTimeout(
        isIdentity(connection) ? Math.min(timeoutMs, IDENTITY_READ_MS) : timeoutMs);
  }

  private static boolean isIdentity(HttpURLConnection connection) {
    try {
      URL url = connection.getURL();
      return url != null
          && url.getPath() != null
          && url.getPath().endsWith("/activation/identity");
    } catch (RuntimeException ignored) {
      // A URL that cannot be inspected counts as not an identity request, so the caller's timeouts
      // stay.
      return false;
    }
  }

  // Enrolls in the background when a stored activation can be used for launch; otherwise registers inline.
  public static void register(final ActivationActivity activity) {
    try {
      FutureTask<Void> active;
      synchronized (REGISTERS) {
        active = REGISTERS.get(activity);
      }
      // If an earlier background registration is still running, a launch candidate simply leaves
      // it running. Otherwise the caller blocks up to REGISTER_WAIT_MS for it instead of starting
      // another.
      if (active != null && !active.isDone()) {
        if (!launchCandidate(activity)) {
          awaitRegister(activity);
        }
        return;
      }
      if (!launchCandidate(activity)) {
        // Without a usable stored activation, registration completes on the caller before
        // returning.
        activity.kaserFixRegister();
        return;
      }
      FutureTask<Void> task =
          new FutureTask<>(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    // Errors are swallowed so the task always completes and anyone waiting on it
                    // returns.
                    activity.kaserFixRegister();
                  } catch (Throwable ignored) {
                  }
                }
              },
              null);
      synchronized (REGISTERS) {
        // The WeakHashMap entry does not keep the activity alive; finished tasks stay until
        // collection but are treated like absent ones because isDone is true.
        REGISTERS.put(activity, task);
      }
      Thread thread = new Thread(task, "kaser-register");
      thread.setDaemon(true);
      thread.start();
    } catch (Throwable ignored) {
      Log.w(TAG, "identity enrollment deferred");
    }
  }

  static boolean launchCandidate(ActivationActivity activity) {
    Intent intent = activity.getIntent();
    // Recovery launches and cases needing manual activation never register in the background.
    if (intent != null && intent.getBooleanExtra("activation_recovery", false)) {
      return false;
    }
    if (ActivationSession.manualRequired(activity)) {
      return false;
    }
    String stored =
        activity
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACTIVATION, "");
    // An empty stored value gives false, a non-id value gives true, and an id-format value gives
    // true only if that id is not blocked.
    return stored != null
        && !stored.isEmpty()
        && (!stored.matches("es-[a-f0-9]{32}")
            || !ActivationSession.blocked(activity, stored));
  }

  private static void awaitRegister(ActivationActivity activity) {
    FutureTask<Void> task;
    synchronized (REGISTERS) {
      task = REGISTERS.get(activity);
    }
    if (task == null) {
      return;
    }
    try {
      // This waits at most 8 s. A timeout, an interruption (re-flagged on the thread) or a task
      // failure all simply return.
      task.get(REGISTER_WAIT_MS, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ignored) {
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    } catch (java.lang.Exception ignored) {
    }
  }

  public static void beforeLogin(ActivationActivity activity) {
    try {
      awaitRegister(activity);
    } catch (Throwable ignored) {
    }
    // This runs even if waiting failed.
    LoginArt.preload(activity);
  }

  public static void beforeFailure(ActivationActivity activity) {
    LoginArt.preload(activity);
  }

  public static void authBegin() {
    // Calls must pair with authEnd. An unmatched begin makes closeStorageLater hold the storage
    // until its 120 s limit.
    AUTH_IN_FLIGHT.incrementAndGet();
  }

  public static void authEnd() {
    AUTH_IN_FLIGHT.decrementAndGet();
  }

  // Closes the storage later, holding it open while authentication is still running (up to a limit).
  public static void closeStorageLater(final ActivationStorage storage) {
    if (storage == null) {
      return;
    }
    final long start = SystemClock.uptimeMillis();
    Runnable close = new Runnable() {
      @Override
      public void run() {
        // The first check runs 25 s after the call, then every 5 s while authentication is in
        // flight, with a forced close once 120 s have passed since the call. For example, if
        // authentication ends at 37 s, the storage closes at the 40 s check.
        if (AUTH_IN_FLIGHT.get() > 0
            && SystemClock.uptimeMillis() - start < STORAGE_MAX_HOLD_MS) {
          MAIN.postDelayed(this, STORAGE_RECHECK_MS);
          return;
        }
        try {
          storage.close();
        } catch (Throwable ignored) {
        }
      }
    };
    // postDelayed returns false when the main looper is exiting, so the storage is closed at once.
    if (!MAIN.postDelayed(close, STORAGE_CLOSE_DELAY_MS)) {
      try {
        storage.close();
      } catch (Throwable ignored) {
      }
    }
  }

  public static void destroyed(ActivationActivity activity) {
    try {
      // Each step is guarded separately, so the art is released even if cancel throws.
      InitRetry.cancel(activity);
    } catch (Throwable ignored) {
    }
    try {
      LoginArt.release(activity);
    } catch (Throwable ignored) {
    }
  }

  private static final String TAG = "AdamActivation";
  private static final String PREFS = "FlutterSharedPreferences";
  private static final String KEY_ACTIVATION = "flutter.active";

  static final long PREFLIGHT_DEADLINE_MS = 2_500L;
  static final long REGISTER_WAIT_MS = 8_000L;
  static final long STORAGE_CLOSE_DELAY_MS = 25_000L;
  static final long STORAGE_MAX_HOLD_MS = 120_000L;
  static final long STORAGE_RECHECK_MS = 5_000L;

  private static final int IDENTITY_CONNECT_MS = 6_000;
  private static final int IDENTITY_READ_MS = 8_000;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final ThreadLocal<Boolean> PREFLIGHT_THREAD = new ThreadLocal<>();
  private static final AtomicInteger AUTH_IN_FLIGHT = new AtomicInteger();
  private static final Map<ActivationActivity, FutureTask<Void>> REGISTERS =
      new WeakHashMap<>();

  private ActivationFix() {}
}
