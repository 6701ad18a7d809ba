/*
 * Checks how UnityLog delivers lines to the proxy that TestUnity registers. A call made on
 * UnityMain reaches the proxy before it returns, and calls from the test thread arrive later, in
 * call order. logErrorOnUiThread reports only when it runs on the UI thread.
 */
package com.elnonia.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnonia.TestUnity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityLogTest {
    @After
    public void clearProxy() {
        // Clears the proxy so that a later test does not log into this test's TestUnity.
        UnityLog.setProxy(null);
    }

    @Test
    public void messagesReachUnityOnItsMainThread() throws Exception {
        TestUnity unity = TestUnity.start();
        assertTrue(unity.onUnityMain(() -> {
            UnityLog.log("at once");
            return unity.lines.contains("log: at once");
        }));

        UnityLog.warn("posted");
        UnityLog.debug("details");
        // Lines posted from the test thread arrive on a later turn of UnityMain, so the test waits
        // for the count before comparing order.
        TestUnity.idleUntil(() -> unity.lines.size() == 3);
        assertEquals(List.of("log: at once", "warn: posted", "debug: details"), unity.lines);
    }

    @Test
    public void errorsOnTheUiThreadAreReportedAndElsewhereNot() throws Exception {
        TestUnity unity = TestUnity.start();
        UnityLog.logErrorOnUiThread("on the ui thread");
        Thread background = new Thread(() -> {
            UnityLog.logErrorOnUiThread("in the background");
            UnityLog.verbose("done");
        });
        background.start();
        background.join();
        TestUnity.idleUntil(() -> unity.lines.size() == 2);
        // The background thread's error is missing while its verbose line arrives, so only the
        // UI-thread error was forwarded.
        assertEquals(List.of("error: on the ui thread", "verbose: done"), unity.lines);
    }
}
