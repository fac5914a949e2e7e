/*
 * deferCommand returns true only when the given activity's class name equals PLAYER. commandsDelay
 * returns 20_000 ms plus 0 to 3_000 ms inclusive, so every delay falls between 20_000 and 23_000
 * ms.
 */
package com.raldetor.fix.activation;

import android.app.Activity;
import android.util.Log;

import java.util.Random;

public final class RemoteSyncFix {

  public static boolean deferCommand(Activity activity) {
    if (activity != null && PLAYER.equals(activity.getClass().getName())) {
      Log.i("EvoRefresh", "remote command deferred while the player is open");
      return true;
    }
    return false;
  }

  // Polling interval plus random jitter.
  public static long commandsDelay() {
    synchronized (RANDOM) {
      return COMMANDS_INTERVAL_MS + RANDOM.nextInt(COMMANDS_JITTER_MS + 1);
    }
  }

  static final String PLAYER = "com.syrotec.app.Player4KActivity";
  static final long COMMANDS_INTERVAL_MS = 20_000L;
  static final int COMMANDS_JITTER_MS = 3_000;

  private static final Random RANDOM = new Random();

  private RemoteSyncFix() {}
}
