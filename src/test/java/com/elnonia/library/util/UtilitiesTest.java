/*
 * Tests the smaller utilities under Robolectric, mostly by recording what each helper hands to a
 * callback or to TestUnity's log lines. Where a helper reports a problem through UnityLog, the
 * test starts TestUnity and asserts on the recorded line. tearDown resets the log proxy and both
 * StrictMode policies, because debugHelpers turns StrictMode on for the VM and for the main
 * thread.
 */
package com.elnonia.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;

import com.elnonia.TestUnity;
import com.elnonia.shared.library.util.BlingUtility;
import com.elnonia.shared.library.util.ThreadDetect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();

    @After
    public void tearDown() {
        UnityLog.setProxy(null);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    @Test
    public void deviceCapsReachTheCallersObject() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1500;
        memory.advertisedMem = 4096;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Overriding the test-harness system property makes the harness flag true, while the
        // monkey flag stays false.
        ShadowSystemProperties.override("persist.sys.test_harness", "true");
        DeviceCaps.collectDeviceCaps(activity, new DeviceCaps.IDeviceCaps() {
            public void setApiLevel(int apiLevel) { got.add("api " + apiLevel); }
            public void setMemoryInfo(long total, long available, long advertised) { got.add(total + "/" + available + "/" + advertised); }
            public void setTestInfo(boolean harness, boolean monkey) { got.add(harness + "/" + monkey); }
        });
        assertEquals(List.of("api 35", "4000/1500/4096", "true/false"), got);

        TestUnity unity = TestUnity.start();
        // A null caps object does not throw; the helper posts one error line to Unity.
        DeviceCaps.collectDeviceCaps(activity, null);
        TestUnity.idleUntil(() -> !unity.lines.isEmpty());
        assertEquals(List.of("error: DeviceCaps.collectDeviceCaps: caps is null"), unity.lines);
    }

    @Test
    public void launchExtrasReachTheCallbackAsText() {
        // Each extra reaches the callback as text: the int 7 becomes "7" and a null string becomes
        // "null".
        Intent intent = new Intent().putExtra("campaign", "winter").putExtra("level", 7).putExtra("empty", (String) null);
        LaunchIntentHelper.captureLaunchIntentData(Robolectric.buildActivity(Activity.class, intent).get(),
            (key, value) -> got.add(key + "=" + value));
        // Sorted because the extras' order in the bundle is not fixed.
        got.sort(null);
        assertEquals(List.of("campaign=winter", "empty=null", "level=7"), got);

        LaunchIntentHelper.captureLaunchIntentData(Robolectric.buildActivity(Activity.class, new Intent()).get(),
            (key, value) -> got.add(key));
        // An intent without extras never calls the callback, so the list stays at three.
        assertEquals(3, got.size());
    }

    /**
     * Sends the system-dialogs broadcast with the given reason to this package, then runs the main
     * looper so the receiver handles it before the flag is read.
     */
    private boolean wentHomeAfter(WentHomeWatcher watcher, String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return watcher.getDidUserGoHome();
    }

    @Test
    public void homeWatcherSeesHomeAndRecentApps() {
        WentHomeWatcher watcher = WentHomeWatcher.create(app);
        watcher.startListening();
        // Only the homekey and recentapps reasons count as going home, and calling startListening
        // again resets the flag to false.
        assertFalse(wentHomeAfter(watcher, "globalactions"));
        assertTrue(wentHomeAfter(watcher, "homekey"));
        watcher.startListening();
        assertFalse(watcher.getDidUserGoHome());
        assertTrue(wentHomeAfter(watcher, "recentapps"));

        watcher.startListening();
        watcher.stopListening();
        // After stopListening a homekey broadcast no longer sets the flag.
        assertFalse(wentHomeAfter(watcher, "homekey"));
    }

    @Test
    public void debugHelpers() throws Exception {
        Thread background = new Thread(() -> BlingUtility.enableStrictMode(true, true));
        background.start();
        background.join();
        // Called from a background thread, the VM policy is set at once, but the main thread's
        // policy stays LAX until the main looper runs the posted work.
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        assertNotEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());

        ShadowWebView.setCurrentWebViewPackage(null);
        // With no WebView package, both name and version come back as "unknown".
        assertEquals(List.of("unknown", "unknown"), List.of(BlingUtility.getWebViewPackageName(app), BlingUtility.getWebViewVersionName(app)));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals(List.of("com.android.webview", "120.0"), List.of(BlingUtility.getWebViewPackageName(app), BlingUtility.getWebViewVersionName(app)));

        BlingUtility.generateJankFrame(1);
        // generateJankFrame posts its work to the main looper rather than running it inline, so
        // the looper is busy until it is drained.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();

        BlingUtility.generateMainThreadAnr();
        var lockField = BlingUtility.class.getDeclaredField("Lock");
        lockField.setAccessible(true);
        Object lock = lockField.get(null);
        // The contender is a daemon so it cannot keep the test JVM alive; its becoming BLOCKED
        // shows that BlingUtility's Lock is still held after generateMainThreadAnr returns.
        Thread contender = new Thread(() -> { synchronized (lock) { got.add("locked"); } });
        contender.setDaemon(true);
        contender.start();
        TestUnity.idleUntil(() -> contender.getState() == Thread.State.BLOCKED);
        assertEquals(Thread.State.BLOCKED, contender.getState());
        // generateMainThreadAnr also leaves a main-looper task scheduled 1000 ms ahead.
        assertEquals(1000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis());
    }

    @Test
    public void threadChecksThrowOnTheWrongThread() throws Exception {
        // The test runs on the UI thread, and its name is not UnityMain, so it passes the checks
        // on this side.
        ThreadDetect.throwIfNotUiThread();
        ThreadDetect.throwIfUnityMainThread();
        assertThrows(IllegalStateException.class, ThreadDetect::throwIfUiThread);
        assertThrows(IllegalStateException.class, ThreadDetect::throwIfNotUnityMainThread);
        // A thread named UnityMain counts as Unity's main thread. got is only filled if every
        // check inside passed, because an assertion failing there would not fail the test by
        // itself.
        Thread unityMain = new Thread(() -> {
            ThreadDetect.throwIfUiThread();
            ThreadDetect.throwIfNotUnityMainThread();
            assertThrows(IllegalStateException.class, ThreadDetect::throwIfNotUiThread);
            assertThrows(IllegalStateException.class, ThreadDetect::throwIfUnityMainThread);
            got.add("checked");
        }, "UnityMain");
        unityMain.start();
        unityMain.join();
        assertEquals(List.of("checked"), got);
    }

    private static String sha(String algorithm, byte[] bytes, int flags) throws Exception {
        // Base64 of the digest with the given flags, matching the form the hash functions return.
        return Base64.encodeToString(MessageDigest.getInstance(algorithm).digest(bytes), flags);
    }

    @Test
    public void requestHashIsSha1OverValuesInKeyOrderNonceAndKey() throws Exception {
        Map<String, String> params = Map.of("b", "2", "a", "1");
        // The expected input is the values in key order ("a" before "b" gives "12"), then the
        // nonce, then the fixed key text; a null nonce is left out.
        assertEquals(sha("SHA-1", "12nonceYOUR_HASH_KEY".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
            com.elnonia.util.Security.computeHash(params, "nonce"));
        assertEquals(sha("SHA-1", "12YOUR_HASH_KEY".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
            com.elnonia.util.Security.computeHash(params, null));
    }

    @Test
    public void unlistedSignaturesAreNotAuthorized() throws Exception {
        Signature signature = new Signature(new byte[] { 1, 2, 3 });
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        other.signingInfo = new SigningInfo();
        shadowOf(other.signingInfo).setSignatures(new Signature[] { signature });
        shadowOf(app.getPackageManager()).installPackage(other);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        StringBuilder hex = new StringBuilder();
        // The expected hash is the SHA-256 of the signature bytes, written as uppercase hex pairs
        // joined by colons.
        for (byte b : digest) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(List.of(hex.toString()), com.elnonia.util.Security.getSignatureHashes(app, "com.other.game"));
        // A package whose signature hash can be read is still not authorized when that hash is not
        // on the accepted list.
        assertFalse(com.elnonia.util.Security.isAuthorized(app, "com.other.game"));

        TestUnity unity = TestUnity.start();
        assertEquals(List.of(), com.elnonia.util.Security.getSignatureHashes(app, "com.missing.game"));
        assertFalse(com.elnonia.util.Security.isAuthorized(app, "com.missing.game"));
        // For a package that is not installed both calls fail softly, and the test waits for two
        // logged lines before checking the first one's text.
        TestUnity.idleUntil(() -> unity.lines.size() == 2);
        assertTrue(unity.lines.get(0), unity.lines.get(0).startsWith("error: failed to get signature hash:"));
    }
}
