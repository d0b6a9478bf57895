/*
 * Keeps at most one screen wake lock in a static field: acquire swaps in a fresh lock that wakes
 * the device, and release drops it.
 */
package com.solvovo.tappsista.invitations;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
  private static PowerManager.WakeLock wakeLock;
  private static final String TAG = "WakeLocker_Tag";

  public static void acquire(Context context) {
    // Releasing the previous lock first keeps a second acquire from leaving the old one held.
    if (wakeLock != null) wakeLock.release();

    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP |
        PowerManager.ON_AFTER_RELEASE, TAG);
    wakeLock.acquire();
  }

  public static void release() {
    if (wakeLock != null) wakeLock.release();
    wakeLock = null;
  }

}
