/*
 * Fills a caller-supplied IDeviceCaps sink with the device's API level, memory figures and
 * test-run flags. collectDeviceCaps runs three collectors in a fixed order, and each pushes its
 * values through one setter. Only the memory step catches failures; it then logs and skips its
 * setter, so the other values still arrive.
 */
package com.elnonia.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class DeviceCaps {
  public static void collectDeviceCaps(Activity parentActivity, IDeviceCaps deviceCaps) {
    // A null sink stops the whole collection before any setter is called.
    if (deviceCaps == null) {
      UnityLog.error("DeviceCaps.collectDeviceCaps: caps is null");
      return;
    }

    collectApiLevel(deviceCaps);
    collectMemoryInfo(parentActivity, deviceCaps);
    collectTestInfo(deviceCaps);
  }

  private static void collectApiLevel(IDeviceCaps deviceCaps) {
    deviceCaps.setApiLevel(Build.VERSION.SDK_INT);
  }

  private static void collectMemoryInfo(Activity parentActivity, IDeviceCaps deviceCaps) {
    try {
      ActivityManager activityManager = (ActivityManager)parentActivity.getSystemService(Context.ACTIVITY_SERVICE);
      // getSystemService can return null; in that case setMemoryInfo is never called.
      if (activityManager == null) {
        UnityLog.debug("unable to get ActivityManager");
        return;
      }

      ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memInfo);

      // advertisedMem is only available from API 34 on
      long advertisedMem = 0;
      // Below API 34 the sink receives 0 for advertised memory.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        advertisedMem = memInfo.advertisedMem;
      }

      long availMem = memInfo.availMem;
      long totalMem = memInfo.totalMem;

      // Values are in bytes, as ActivityManager.MemoryInfo reports them, passed in the order
      // total, available, advertised.
      deviceCaps.setMemoryInfo(totalMem, availMem, advertisedMem);
    } catch (Exception ex) {
      UnityLog.error("Exception in collectMemoryInfo: " + ex.getMessage());
    }
  }

  private static void collectTestInfo(IDeviceCaps deviceCaps) {
    boolean isUserTestHarness = false;
    // isRunningInUserTestHarness exists only from API 29, so earlier devices report false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      isUserTestHarness = ActivityManager.isRunningInUserTestHarness();
    }

    boolean isMonkey = ActivityManager.isUserAMonkey();

    deviceCaps.setTestInfo(isUserTestHarness, isMonkey);
  }

  /**
   * Each setter is called at most once per collectDeviceCaps, in the order API level, memory, test
   * info.
   */
  public interface IDeviceCaps {
    void setApiLevel(int apiLevel);

    void setMemoryInfo(long physicalMemory, long availableMemory, long advertisedMemory);

    void setTestInfo(boolean isRunningInUserTestHarness, boolean isUserAMonkey);
  }
}
