/*
 * Robolectric tests that drive BlingWebViewClient against a real WebView and record every callback
 * the client makes to Unity, in order, as text in one list. Each test builds a fresh client on a
 * RenderedWebView inside a FrameLayout and plays the browser's part by calling onPageFinished,
 * shouldOverrideUrlLoading or script callbacks by hand. Each client operation returns a
 * WebViewFuture, and the tests read its pending flag, result code and error message. The client
 * allows one pending operation at a time, and the tests pin down which later calls cancel it (code
 * 1) or are refused (code 5).
 */
package com.elnonia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elnonia.library.R;
import com.elnonia.web.AndroidJavascriptProxy;
import com.elnonia.web.WebViewExtensions;
import com.unity3d.player.UnityPlayer;

import net.gree.unitywebview.CWebViewPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlingWebViewClientTest {
    /**
     * Entries from Proxy, each prefixed with the callback's kind, so tests can assert both order
     * and source.
     */
    private final List<String> unity = new ArrayList<>();
    private final Proxy proxy = new Proxy();
    private Activity activity;
    private RenderedWebView webView;
    private FrameLayout frame;
    private BlingWebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CWebViewPlugin.Init reads its activity from this static, and the create test finds the
        // new layout in this activity's content.
        UnityPlayer.currentActivity = activity;
        webView = new RenderedWebView(activity);
        frame = new FrameLayout(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(100, 100));
        // The last argument is the script evaluated on every finished page, whichever URL
        // finished.
        client = new BlingWebViewClient(proxy, webView, frame, "injected()");
        webView.setWebViewClient(client);
    }

    /**
     * HTML given to loadHtml or CreationOptions reaches loadData base64-encoded, so assertions
     * decode it first.
     */
    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    @Test
    public void startMakesTheWebViewFromCreationOptions() throws Exception {
        BlingWebViewClient made = BlingWebViewClient.create(proxy,
            new BlingWebViewClient.CreationOptions(10, 20, 300, 200, false, false, "<p>first</p>", null));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The layout that create adds is the newest child of the content view.
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        WebView view = (WebView) layout.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The first four CreationOptions values become left margin, top margin, width and height.
        assertEquals(List.of(10, 20, 300, 200), List.of(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(made, shadowOf(view).getWebViewClient());
        assertEquals("<p>first</p>", decode(shadowOf(view).getLastLoadData().data));
    }

    @Test
    public void loadsCompleteOnTheirOwnRenderedPage() {
        WebViewFuture load = client.loadUrl("https://a.test/");
        assertEquals(Map.of(), shadowOf(webView).getLastAdditionalHttpHeaders());
        // A finish for a URL other than the pending one still injects the script but neither
        // completes the load nor reports it to Unity.
        client.onPageFinished(webView, "https://other.test/");
        assertEquals("injected()", shadowOf(webView).getLastEvaluatedJavascript());
        // At progress 50 a matching finish is ignored, so the load stays pending and nothing is
        // reported.
        webView.progress = 50;
        client.onPageFinished(webView, "https://a.test/");
        assertTrue(load.getPending());
        webView.progress = 100;
        client.onPageFinished(webView, "https://a.test/");
        assertFalse(load.getPending());
        assertEquals(0, load.getResultCode());

        client.setAccessToken("tok");
        client.loadUrl("https://a.test/");
        // One access token is sent under two header names, both with the "Bearer: " prefix.
        assertEquals(Map.of("Bling-Auth", "Bearer: tok", "Authorization", "Bearer: tok"),
            shadowOf(webView).getLastAdditionalHttpHeaders());

        WebViewFuture post = client.loadUrlPost("https://b.test/form", "x=1");
        // RenderedWebView keeps the posted body instead of loading it, so this checks the form
        // data is passed through as its bytes.
        assertEquals("x=1", new String(webView.posted));
        client.onPageFinished(webView, "https://b.test/form");
        WebViewFuture html = client.loadHtml("<p>x</p>");
        // An HTML load completes only on the data URL built from the same base64 text given to
        // loadData.
        client.onPageFinished(webView, "data:text/html;base64," + shadowOf(webView).getLastLoadData().data);
        assertEquals(List.of(false, 0, false, 0), List.of(post.getPending(), post.getResultCode(), html.getPending(), html.getResultCode()));
        // Only completed loads reach OnLoadFinish: the foreign URL and the half-rendered finish
        // add nothing.
        assertEquals(List.of("finished https://a.test/", "finished https://b.test/form",
            "finished data:text/html;base64," + shadowOf(webView).getLastLoadData().data), unity);
    }

    @Test
    public void aPendingOperationIsCanceledOrBlocksTheNext() {
        WebViewFuture first = client.loadUrl("https://a.test/");
        WebViewFuture second = client.loadUrl("https://b.test/");
        // A second load replaces a pending load: the first ends with code 1 and the second becomes
        // the pending one.
        assertEquals(List.of(false, 1, true), List.of(first.getPending(), first.getResultCode(), second.getPending()));

        WebViewFuture script = client.evaluateJs("work()");
        WebViewFuture blocked = client.loadUrl("https://c.test/");
        // A pending script evaluation is not replaced: the load is refused at once with code 5 and
        // never starts.
        assertEquals(List.of(true, false, 5), List.of(script.getPending(), blocked.getPending(), blocked.getResultCode()));
        // Canceling a pending script is refused with code 10, and the script keeps running.
        assertEquals(10, client.cancelPendingOperation().getResultCode());
        assertEquals(5, client.clearHistory().getResultCode());
        // The evaluation callback, even with the string "null", completes the script future with
        // code 0.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(List.of(false, 0), List.of(script.getPending(), script.getResultCode()));
    }

    @Test
    public void scriptAndHistoryOperationsAnswerThroughTheirFutures() {
        WebViewFuture call = client.callJsFunction("f", "[1,2]");
        // The call is built as name plus the argument text wrapped in parentheses.
        assertEquals("f([1,2])", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        assertEquals(0, call.getResultCode());

        WebViewFuture canGoBack = client.canGoBack();
        // On a fresh view with no history, canGoBack completes at once with false.
        assertEquals(List.of(false, 0, false), List.of(canGoBack.getPending(), canGoBack.getResultCode(), canGoBack.getBooleanResult()));
        WebViewFuture load = client.loadUrl("https://a.test/");
        WebViewFuture back = client.goBack();
        assertEquals(List.of(12, "cannot go back"), List.of(back.getResultCode(), back.getErrorMessage()));
        // goBack fails with code 12 but still cancels the pending load with code 1.
        assertEquals(List.of(false, 1), List.of(load.getPending(), load.getResultCode()));
        assertEquals(0, client.clearHistory().getResultCode());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        WebViewFuture canceled = client.loadUrl("https://a.test/");
        // Canceling a pending load succeeds with 0, ends the load with 1 and leaves nothing
        // pending.
        assertEquals(0, client.cancelPendingOperation().getResultCode());
        assertEquals(List.of(false, 1), List.of(canceled.getPending(), canceled.getResultCode()));
        assertFalse(client.hasPendingOperation());
    }

    @Test
    public void onlyWhitelistedHostsAreLoaded() throws Exception {
        // Null and empty domains are rejected with 9.
        assertEquals(List.of(9, 9, 0), List.of(client.addWhitelistedDomain(null), client.addWhitelistedDomain(""),
            client.addWhitelistedDomain("Good.Test")));
        // False lets the WebView load the whitelisted page itself; host matching ignores case.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://good.test/page"));
        // A host outside the whitelist is not loaded but handed to Unity through OnReceivedUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://evil.test/page"));
        assertEquals(List.of("received https://evil.test/page"), unity);

        assertNull(client.shouldInterceptRequest(webView, new Request("https://GOOD.test/a.js")));
        // Null lets a request through: whitelisted hosts and data URLs pass.
        assertNull(client.shouldInterceptRequest(webView, new Request("data:text/html,hi")));
        WebResourceResponse denied = client.shouldInterceptRequest(webView, new Request("https://evil.test/a.js"));
        assertEquals(403, denied.getStatusCode());
        // Other hosts get a 403 whose body is the raw denied_response resource.
        assertEquals(read(activity.getResources().openRawResource(R.raw.denied_response)), read(denied.getData()));
    }

    @Test
    public void sizeIsTheUnitySurfaceViewsOrMinusOne() {
        assertEquals(List.of(-1, -1), List.of(client.getWidth(), client.getHeight()));
        // Each size read without the surface view logs one error and returns -1.
        assertEquals(List.of("error failed to find surfaceView", "error failed to find surfaceView"), unity);

        View surface = new View(activity);
        surface.setId(R.id.unitySurfaceView);
        activity.addContentView(surface, new ViewGroup.LayoutParams(640, 480));
        // Views report 0 size until laid out, and Robolectric runs no layout pass here, so the
        // size is set by hand.
        surface.layout(0, 0, 640, 480);
        assertEquals(List.of(640, 480), List.of(client.getWidth(), client.getHeight()));
    }

    @Test
    public void viewOperationsAndRelease() {
        client.setBackgroundColor(1, 0, 0, 1);
        // Colour channels are given as 0 to 1 in the order red, green, blue, alpha.
        assertEquals(Color.RED, shadowOf(webView).getBackgroundColor());
        client.setVisibility(false);
        assertEquals(View.INVISIBLE, webView.getVisibility());

        WebViewFuture layout = client.updateLayout(1, 2, 30, 40);
        assertTrue(layout.getPending());
        // updateLayout stays pending until the frame is attached to a window and the main looper
        // runs its queued work.
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, 0), List.of(layout.getPending(), layout.getResultCode()));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(List.of(1, 2, 30, 40), List.of(params.leftMargin, params.topMargin, params.width, params.height));

        // In this setup snapshot is answered with code 13.
        assertEquals(13, client.snapshot().getResultCode());
        WebViewFuture release = client.release();
        // Release detaches the WebView from its frame and destroys it.
        assertEquals(List.of(false, 0, 0), List.of(release.getPending(), release.getResultCode(), frame.getChildCount()));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        WebViewFuture again = client.release();
        // A second release also completes with 0 instead of failing.
        assertEquals(List.of(false, 0), List.of(again.getPending(), again.getResultCode()));
    }

    @Test
    public void extensionsWorkOnThePluginsWebView() throws Exception {
        CWebViewPlugin plugin = new CWebViewPlugin();
        // Called on the main test thread, runOnUiThread runs at once, so mWebView is set before
        // Init returns.
        plugin.Init();
        // The plug-in keeps its WebView private, so the test reads it by reflection to inspect
        // what the extensions did.
        Field field = CWebViewPlugin.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView pluginView = (WebView) field.get(plugin);

        WebViewExtensions.stopLoading(plugin);
        WebViewExtensions.setBackgroundColor(plugin, 0, 0, 1, 1);
        assertEquals(Color.BLUE, shadowOf(pluginView).getBackgroundColor());
        WebViewExtensions.addJavascriptInterface(proxy, plugin);
        Object app = shadowOf(pluginView).getJavascriptInterface("app");
        var postMessage = app.getClass().getMethod("postMessage", String.class);
        // The interface object's class may not be public, so the method is made accessible before
        // the reflective call.
        postMessage.setAccessible(true);
        postMessage.invoke(app, "hello");
        assertEquals(List.of("message hello"), unity);
        // Working on an initialized plug-in logs nothing under the BLINGW tag.
        assertTrue(ShadowLog.getLogsForTag("BLINGW").isEmpty());

        WebViewExtensions.stopLoading(new CWebViewPlugin());
        // On a plug-in that was never initialized, stopLoading logs one entry under BLINGW.
        assertEquals(1, ShadowLog.getLogsForTag("BLINGW").size());
    }

    /**
     * Drains the stream and decodes it with the platform default charset, so both sides of a
     * comparison decode the same way.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString();
    }

    /** plays the renderer that Robolectric has not: progress and the visual state callback */
    static class RenderedWebView extends WebView {
        /**
         * Starts at 100 so loads complete unless a test lowers it first.
         */
        int progress = 100;
        byte[] posted;

        RenderedWebView(Context context) {
            super(context);
        }

        @Override public int getProgress() { return progress; }

        @Override public void postUrl(String url, byte[] postData) { posted = postData; }

        @Override public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
            // Answers at once, so no test waits on a real renderer.
            callback.onComplete(requestId);
        }
    }

    /**
     * An inner class so that every callback writes into this test's unity list.
     */
    class Proxy implements AndroidUnityProxy, AndroidJavascriptProxy {
        @Override public void ULog_LogError(String message) { unity.add("error " + message); }
        @Override public void OnLoadFinish(String url) { unity.add("finished " + url); }
        @Override public void OnReceivedUrl(String url) { unity.add("received " + url); }
        @Override public void PostMessage(String message) { unity.add("message " + message); }
    }

    /**
     * A GET sub-resource request with no gesture or headers, where only the URL varies between
     * tests.
     */
    static class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }
}
