/*
 * Debug helpers: StrictMode setup for the current and main threads, deliberate main-thread stalls
 * (one long frame or a permanent block), and WebView provider lookups. The stall helpers post work
 * to the main looper and return at once, so their effects appear after the caller has moved on.
 * The WebView getters return "unknown" instead of throwing.
 */
package com.elnonia.shared.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import androidx.webkit.WebViewCompat;

public final class BlingUtility
{
    private static final String TAG = "BlingUtility";
    /**
     * Monitor shared by the worker thread and the main-thread callback in generateMainThreadAnr.
     */
    private static final Object Lock = new Object();

    public static void enableStrictMode(boolean enableOnUiThread, boolean enableOnCurrentThread)
    {
        // ThreadPolicy applies only to the calling thread, while VmPolicy is process-wide, so
        // VmPolicy is set again whenever the UI branch also runs.
        if (enableOnCurrentThread)
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

            Log.i(TAG, "Enabled strict mode on current thread");
        }

        if (!enableOnUiThread)
        {
            return;
        }

        // Skips the post when the current thread is the main thread and has already received the
        // policies. Example: (true, true) from a worker applies them to the worker now and to the
        // main thread once the post runs; (true, false) only posts.
        if (enableOnCurrentThread && Looper.myLooper() == Looper.getMainLooper())
        {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyFlashScreen()
                .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

            Log.i(TAG, "Enabled strict mode on UI thread");
        });
    }

    /**
     * The posted runnable sleeps on the main looper for mainThreadSleepMs, delaying every frame
     * queued behind it. A negative value makes Thread.sleep throw IllegalArgumentException, which
     * is not caught here.
     */
    public static void generateJankFrame(final int mainThreadSleepMs)
    {
        Log.w(TAG, "Generating a jank frame by sleeping for " + mainThreadSleepMs + " ms on the main thread");

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() ->
        {
            try
            {
                Thread.sleep(mainThreadSleepMs);
                Log.w(TAG, "Finished jank frame sleep");
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        });
    }

    public static void generateMainThreadAnr()
    {
        Log.i(TAG, "Creating mutex locked infinite thread");
        // The worker takes Lock and never leaves the loop. An interrupt only prints a trace before
        // sleeping resumes, so the lock stays held for the life of the process.
        new Thread(() ->
        {
            synchronized (Lock)
            {
                while (true)
                {
                    Log.i(TAG, "Sleeping for 60 seconds");
                    try
                    {
                        Thread.sleep(60000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        Log.i(TAG, "Running a callback on the main thread that tries to lock the mutex (but can't)");
        final Handler handler = new Handler(Looper.getMainLooper());
        // The 1000 ms delay lets the worker take Lock first; the main thread then blocks on it and
        // stops handling input. If the callback got the lock first, it throws
        // IllegalStateException on the main thread instead.
        handler.postDelayed(() ->
        {
            Log.i(TAG, "Trying to lock the mutex");
            synchronized (Lock)
            {
                Log.i(TAG, "Locked the mutex (this should never happen)");
                throw new IllegalStateException();
            }
        }, 1000);

        Log.i(TAG, "End of generateANRonMainThread");
    }

    public static String getWebViewPackageName(Context context) {
        try {
            // A null package means no WebView provider is available; both that case and any thrown
            // exception return "unknown".
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
            if (webViewPackage == null) {
                Log.e(TAG, "WebView.getCurrentWebViewPackage() returned null");
                return "unknown";
            }
            return webViewPackage.packageName;
        } catch (Exception e) {
            Log.e(TAG, "failed to retrieve WebView package name: " + e.getMessage());
            return "unknown";
        }
    }

    public static String getWebViewVersionName(Context context) {
        try {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
            if (webViewPackage == null) {
                Log.e(TAG, "WebView.getCurrentWebViewPackage() returned null");
                return "unknown";
            }
            // versionName can itself be null for a package and is returned as it is.
            return webViewPackage.versionName;
        } catch (Exception e) {
            Log.e(TAG, "failed to retrieve WebView version name: " + e.getMessage());
            return "unknown";
        }
    }
}
