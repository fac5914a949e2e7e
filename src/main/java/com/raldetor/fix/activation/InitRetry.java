/*
 * Drives automatic retries of a failed activation initialization for one activity at a time,
 * tracked in the static state. failed shows or reuses the login screen, then schedule arms a
 * back-off timer and a default-network listener. Whichever comes first calls fire, which cancels
 * both, shows a retrying status and calls kaserFixRetryInit. A started retry that fails returns
 * through failed with inFlight set. settled, cancel, a gone activity, or a retry that cannot start
 * tears the cycle down.
 */
package com.raldetor.fix.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.veltavia.syrotec.ActivationActivity;
import com.veltavia.syrotec.KaserLogin;

import java.lang.ref.WeakReference;

public final class InitRetry {

  public static void failed(ActivationActivity activity, String mac) {
    State current = state;
    // A different or collected activity discards the old state, so attempts restart from zero.
    if (current == null || current.activity.get() != activity) {
      stop(current);
      current = new State(activity);
      state = current;
    }
    // inFlight is true only when this failure answers a retry that fire started.
    boolean automatic = current.inFlight;
    current.inFlight = false;
    TextView status = statusView(activity);
    // The screen is reused when it was already shown for the same mac and the status view exists;
    // otherwise KaserLogin.show runs again and records the mac.
    boolean reuseScreen =
        current.shown && status != null && sameMac(current.shownMac, mac);
    if (!reuseScreen) {
      KaserLogin.show(activity, mac, false);
      current.shown = true;
      current.shownMac = mac;
    } else if (automatic && current.savedStatus != null) {
      status.setText(current.savedStatus);
    }
    current.savedStatus = null;
    schedule(current);
  }

  public static void settled(ActivationActivity activity) {
    State current = state;
    if (current != null && current.activity.get() == activity) {
      stop(current);
      state = null;
    }
  }

  public static void cancel(ActivationActivity activity) {
    State current = state;
    // The state is also cleared when its activity has been collected, so a stale state cannot
    // linger.
    if (current != null && (current.activity.get() == activity || current.activity.get() == null)) {
      stop(current);
      state = null;
    }
  }

  private static void schedule(final State current) {
    // attempts counts retries already fired and indexes the next delay. The sequence is 5 s before
    // the first retry, then 10, 20 and 40 s, then 60 s for retries five through eight. After eight
    // retries the cycle stops but the state is kept.
    if (current.attempts >= DELAYS.length) {
      Log.w(TAG, "initialization retry limit reached");
      stop(current);
      return;
    }
    current.timer =
        new Runnable() {
          @Override
          public void run() {
            fire(current);
          }
        };
    MAIN.postDelayed(current.timer, DELAYS[current.attempts]);
    // fire unregisters the listener, so each cycle registers a fresh one whose baseline is the
    // network at scheduling time.
    listen(current);
  }

  private static void fire(State current) {
    // Stale states and a retry already running are ignored.
    if (state != current || current.inFlight) {
      return;
    }
    if (current.timer != null) {
      // Whichever trigger won, the other is removed, so one cycle fires once.
      MAIN.removeCallbacks(current.timer);
      current.timer = null;
    }
    unlisten(current);
    ActivationActivity activity = current.activity.get();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      stop(current);
      if (state == current) {
        state = null;
      }
      return;
    }
    // attempts is counted before the call, so the next schedule uses the following delay.
    current.attempts++;
    current.inFlight = true;
    TextView status = statusView(activity);
    if (status != null) {
      current.savedStatus = status.getText();
      // The status shows one of two texts, chosen by arabic().
      status.setText(arabic(activity) ? "\u062c\u0627\u0631\u064d \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629\u2026" : "Retrying\u2026");
    }
    Log.i(TAG, "initialization retry " + current.attempts);
    boolean started = false;
    try {
      started = activity.kaserFixRetryInit();
    } catch (RuntimeException ignored) {
    }
    // When the retry did not start (false or a RuntimeException), the status is restored and the
    // cycle ends, with nothing scheduled again.
    if (!started) {
      current.inFlight = false;
      if (status != null && current.savedStatus != null) {
        status.setText(current.savedStatus);
      }
      stop(current);
      if (state == current) {
        state = null;
      }
    }
  }

  private static void stop(State current) {
    if (current == null) {
      return;
    }
    if (current.timer != null) {
      MAIN.removeCallbacks(current.timer);
      current.timer = null;
    }
    unlisten(current);
  }

  // Retries early when the default network changes or becomes validated, ignoring the network present at start.
  private static void listen(final State current) {
    if (current.callback != null) {
      return;
    }
    ActivationActivity activity = current.activity.get();
    if (activity == null) {
      return;
    }
    try {
      ConnectivityManager connectivity =
          (ConnectivityManager)
              activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) {
        return;
      }
      // registerDefaultNetworkCallback reports the current default network immediately; comparing
      // against this baseline keeps that first report from triggering a retry.
      Network baseline = connectivity.getActiveNetwork();
      NetworkCapabilities capabilities =
          baseline == null ? null : connectivity.getNetworkCapabilities(baseline);
      final Network initial = baseline;
      final boolean initialValidated =
          capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      ConnectivityManager.NetworkCallback callback =
          new ConnectivityManager.NetworkCallback() {
            private boolean lost;

            @Override
            public void onAvailable(Network network) {
              // A retry is triggered for a different network, for any network after a loss, or
              // when there was no network at start.
              if (lost || initial == null || !initial.equals(network)) {
                trigger(current, this);
              }
            }

            @Override
            public void onCapabilitiesChanged(
                Network network, NetworkCapabilities networkCapabilities) {
              if (networkCapabilities != null
                  && networkCapabilities.hasCapability(
                      NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                // Validation triggers a retry unless it is the same initial network, already
                // validated at start and never lost.
                if (lost
                    || !initialValidated
                    || initial == null
                    || !initial.equals(network)) {
                  trigger(current, this);
                }
              }
            }

            @Override
            public void onLost(Network network) {
              lost = true;
            }
          };
      connectivity.registerDefaultNetworkCallback(callback);
      current.connectivity = connectivity;
      current.callback = callback;
    } catch (RuntimeException ignored) {
      current.connectivity = null;
      current.callback = null;
    }
  }

  private static void trigger(
      final State current, final ConnectivityManager.NetworkCallback callback) {
    // Network callbacks do not arrive on the main handler, so the work is posted there and
    // rechecked. A null timer means fire already ran or the cycle stopped.
    MAIN.post(
        new Runnable() {
          @Override
          public void run() {
            if (state != current
                || current.callback != callback
                || current.inFlight
                || current.timer == null) {
              return;
            }
            Log.i(TAG, "network available; retrying initialization now");
            fire(current);
          }
        });
  }

  private static void unlisten(State current) {
    ConnectivityManager connectivity = current.connectivity;
    ConnectivityManager.NetworkCallback callback = current.callback;
    // The fields are cleared before unregistering, so a second call does nothing.
    current.connectivity = null;
    current.callback = null;
    if (connectivity != null && callback != null) {
      try {
        connectivity.unregisterNetworkCallback(callback);
      } catch (RuntimeException ignored) {
      }
    }
  }

  private static TextView statusView(ActivationActivity activity) {
    try {
      return activity.kaserFixStatusView();
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  private static boolean arabic(ActivationActivity activity) {
    try {
      return activity.kaserFixArabic();
    } catch (RuntimeException ignored) {
      return true;
    }
  }

  private static boolean sameMac(String a, String b) {
    // This is a null-safe comparison in which two nulls match.
    return a == null ? b == null : a.equals(b);
  }

  private static final String TAG = "AdamActivation";
  static final long[] DELAYS =
      new long[] {
        5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L, 60_000L, 60_000L
      };

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static State state;

  private static final class State {
    final WeakReference<ActivationActivity> activity;
    boolean shown;
    boolean inFlight;
    int attempts;
    String shownMac;
    CharSequence savedStatus;
    Runnable timer;
    ConnectivityManager connectivity;
    ConnectivityManager.NetworkCallback callback;

    State(ActivationActivity activity) {
      this.activity = new WeakReference<>(activity);
    }
  }

  private InitRetry() {}
}
