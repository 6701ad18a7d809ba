/*
 * Reports which thread is running: the Android main thread, found by comparing against the main
 * looper's thread, or the Unity main thread, found by name. Throwing guards built on those checks
 * raise IllegalStateException, so callers fail fast on the wrong thread.
 */
package com.elnonia.shared.library.util;

import android.os.Looper;

public final class ThreadDetect
{
    public static boolean isBackgroundThread()
    {
        // True for every thread but the Android main thread, UnityMain included when it is a
        // separate thread.
        return !isUiThread();
    }

    public static boolean isUiThread()
    {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isUnityMainThread() {
        // Any thread named exactly UnityMain matches, since the name is the only test.
        return Thread.currentThread().getName().equals("UnityMain");
    }

    public static void throwIfNotUiThread()
    {
        if (!isUiThread())
        {
            throw new IllegalStateException("This method must be called from the main thread");
        }
    }

    public static void throwIfNotUnityMainThread()
    {
        if (!isUnityMainThread())
        {
            throw new IllegalStateException("This method must be called from the Unity main thread");
        }
    }

    public static void throwIfUiThread()
    {
        if (isUiThread())
        {
            throw new IllegalStateException("This method cannot be called from the main thread");
        }
    }

    public static void throwIfUnityMainThread()
    {
        if (isUnityMainThread())
        {
            throw new IllegalStateException("This method cannot be called from the Unity main thread");
        }
    }
}
