/*
 * Gives tests a thread named UnityMain that runs work handed to it, plus a log proxy that records
 * each UnityLog call as "level: message". start clears UnityLog's static _unityMainHandler by
 * reflection before starting a fresh thread, so no handler from an earlier test's thread remains
 * in it. It then registers the proxy from the new thread. idleUntil pumps Robolectric's main
 * looper so that posted callbacks run while a test waits.
 */
package com.elnonia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.elnonia.library.util.UnityLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** plays Unity's main thread and its log proxy in the tests */
public final class TestUnity implements UnityLog.IAndroidUnityLogProxy {
    /**
     * A copy-on-write list because lines are added from UnityMain and other threads while the test
     * thread reads them.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final Handler unityMain;

    private TestUnity(Handler unityMain) {
        this.unityMain = unityMain;
    }

    /** starts a thread named UnityMain and sets a recording log proxy from it */
    public static TestUnity start() throws Exception {
        var handler = UnityLog.class.getDeclaredField("_unityMainHandler");
        handler.setAccessible(true);
        handler.set(null, null);
        HandlerThread thread = new HandlerThread("UnityMain");
        thread.start();
        TestUnity unity = new TestUnity(new Handler(thread.getLooper()));
        unity.onUnityMain(() -> {
            UnityLog.setProxy(unity);
            return null;
        });
        // Drops anything logged while the proxy was being set, so tests count lines from an empty
        // list.
        unity.lines.clear();
        return unity;
    }

    public <T> T onUnityMain(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        unityMain.post(task);
        // Blocks until the work has run on UnityMain; an exception it throws comes back wrapped in
        // ExecutionException.
        return task.get();
    }

    /** runs the main looper until done holds, for at most five seconds */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep bound the wait at roughly five seconds. On
        // timeout it returns silently and leaves the failure to the caller's assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override public void debug(String msg) { lines.add("debug: " + msg); }
    @Override public void error(String err) { lines.add("error: " + err); }
    @Override public void log(String msg) { lines.add("log: " + msg); }
    @Override public void verbose(String msg) { lines.add("verbose: " + msg); }
    @Override public void warn(String msg) { lines.add("warn: " + msg); }
}
