/*
 * Runs the library the way the Unity game would, inside one Robolectric test whose results are
 * printed rather than asserted. It sets up an activity and a UnityMain thread, then writes and
 * reads a shared preference through the content provider. It then signs a player in, fetches that
 * player's custom token from the share service, and opens a WebView with inline HTML. Each
 * asynchronous step is awaited by pumping the main looper through TestUnity.idleUntil or waitFor,
 * so that Android and Firebase callbacks run before the next step reads their results.
 */
package com.elnonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elnonia.TestUnity;
import com.elnonia.library.shared.BlingContentProvider;
import com.elnonia.library.shared.BlingShareServiceConnection;
import com.elnonia.library.shared.ICustomAuthTokenResult;
import com.elnonia.library.util.UnityLog;
import com.elnonia.webview.AndroidUnityProxy;
import com.elnonia.webview.BlingWebViewClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.FirebaseFunctions;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Plays Unity's part, under Robolectric: run it with `mvn -B test -Dtest=BlingExample`. Unity's main thread is
 * played by the tests' TestUnity, with a log proxy that prints.
 */
@RunWith(RobolectricTestRunner.class)
public class BlingExample {
    @Test
    public void playUnity() throws Exception {
        // setup() runs the activity through its lifecycle up to visible, so it has the content
        // frame that the WebView lookup below searches.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static activity that Unity would provide is set before any library call here runs.
        UnityPlayer.currentActivity = activity;
        TestUnity unity = TestUnity.start();
        // TestUnity.start has just installed its own recording proxy; replacing it from the
        // UnityMain thread sends the log lines to stdout instead.
        unity.onUnityMain(() -> {
            UnityLog.setProxy(new PrintingLogProxy());
            return null;
        });

        // shared preferences through the provider
        BlingContentProvider.writeStringPrefs(activity, "greeting", "hello from Unity", false);
        // Each row the query yields is printed by the collector. The value was written with
        // acrossAll false, and this app's own provider still returns it.
        BlingContentProvider.queryStringPrefs(activity, new PrintingCollector(), "greeting");

        // the game signs a player in, then asks the share service for a token for that player
        Map<?, ?> answer = (Map<?, ?>) waitFor(FirebaseFunctions.getInstance().getHttpsCallable("customAuthToken")
            .call(Map.of("uid", "player-42"))).getData();
        // Signing in comes first because the share service answers a token request with "no
        // current user" when nobody is signed in, as BlingShareServiceTest checks.
        waitFor(FirebaseAuth.getInstance().signInWithCustomToken((String) answer.get("token")));
        // Set before bindService, as BlingShareServiceTest.bind also does, so that the bind
        // reaches the service class named below.
        System.setProperty("robolectric.bindRealServices", "true");
        BlingShareServiceConnection connection = new BlingShareServiceConnection();
        connection.bindService(activity, "com.elnonia.share", activity.getPackageName(),
            "com.elnonia.library.shared.BlingShareService", () -> System.out.println("share service connected"));
        // Binding completes on the main looper, and idleUntil gives up after about five seconds
        // without failing. If the bind never completes, the request below is answered with "no
        // connected service".
        TestUnity.idleUntil(connection::isBoundToService);
        TokenResult token = new TokenResult();
        // The token request is issued from the UnityMain thread, as the game would issue it.
        unity.onUnityMain(() -> {
            connection.requestAuthToken(token);
            return null;
        });
        // Waits until the status moves away from STATUS_PENDING, whether to success or to an
        // error.
        TestUnity.idleUntil(() -> token.status != ICustomAuthTokenResult.STATUS_PENDING);
        // Token and error are printed side by side because only the status tells which of them the
        // service filled in.
        System.out.println("token for " + token.uid + " from " + token.packageName + ": " + token.token + token.error);
        connection.unbindService(activity);

        // a Bling WebView with its first page
        BlingWebViewClient client = BlingWebViewClient.create(new PrintingWebProxy(),
            new BlingWebViewClient.CreationOptions(10, 20, 300, 200, true, false, "<h1>Hello from Unity</h1>", ""));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The lookup assumes the client added its view as the last child of the content frame,
        // with the WebView as that view's first child.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        // Robolectric's WebView shadow records the last loadData call; its data is Base64 text, so
        // it is decoded back to the HTML for printing.
        String page = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT));
        System.out.println("page loaded: " + page);
        client.release();
    }

    /**
     * Pumps the main looper until the task completes or about five seconds pass. getResult throws
     * if the task failed or is still incomplete.
     */
    private static <T> T waitFor(com.google.android.gms.tasks.Task<T> task) throws InterruptedException {
        TestUnity.idleUntil(task::isComplete);
        return task.getResult();
    }

    /**
     * Only errors, logs and warnings are printed; debug and verbose lines are dropped.
     */
    private static class PrintingLogProxy implements UnityLog.IAndroidUnityLogProxy {
        public void debug(String msg) { }
        public void error(String err) { System.out.println("[Unity error] " + err); }
        public void log(String msg) { System.out.println("[Unity log] " + msg); }
        public void verbose(String msg) { }
        public void warn(String msg) { System.out.println("[Unity warn] " + msg); }
    }

    private static class PrintingCollector implements BlingContentProvider.IStringCollector {
        /**
         * Counts the rows passed to add, and size() reports that count.
         */
        private int count;
        public void add(String bundleId, int versionCode, String envName, String value) {
            count++;
            System.out.println("shared value from " + bundleId + " (" + envName + "): " + value);
        }
        public int size() { return count; }
    }

    private static class PrintingWebProxy implements AndroidUnityProxy {
        public void ULog_LogError(String message) { System.out.println("[WebView error] " + message); }
        public void OnLoadFinish(String url) { System.out.println("[WebView] load finished: " + url); }
        public void OnReceivedUrl(String url) { System.out.println("[WebView] link for Unity: " + url); }
    }

    /**
     * status is volatile because idleUntil polls it from the test thread while the answer is
     * written by whichever thread handles the reply.
     */
    private static class TokenResult implements ICustomAuthTokenResult {
        volatile int status;
        String uid, packageName, token, error;
        public void SetStatus(int status) { this.status = status; }
        public void SetUid(String uid) { this.uid = uid; }
        public void SetPackageName(String packageName) { this.packageName = packageName; }
        public void SetCustomToken(String token) { this.token = token; }
        public void SetError(String error) { this.error = error; }
    }
}
