/*
 * Hosts an Android WebView inside a full-screen FrameLayout laid over Unity's activity and drives
 * it for a Unity-side proxy, reporting each request through a WebViewFuture. Most WebView work is
 * posted to the UI thread with runOnUiThread, and the future goes back to the caller at once. A
 * single slot, _currentFuture, holds the tracked operation, and a cancelable pending one is
 * completed with code 1 when new work starts. Page loads stay pending until onPageFinished sees
 * the matching URL at full progress. A host allowlist decides which requests load; other
 * navigations go to Unity and other resource requests get a 403 reply.
 */
package com.elnonia.webview;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnonia.share.R;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

public class BlingWebViewClient extends WebViewClient {
    public static final String MessageHandlerName = "app";
    public static final String TAG = "BLINGW";

    private final AndroidUnityProxy _proxy;
    private final FrameLayout _frameLayout;
    /**
     * Exact host names, compared without case, that isAllowedUrl accepts; a Set, so adding a host
     * twice has no effect.
     */
    private final Set<String> _whitelistedDomains;
    /**
     * Script run after every finished page; create() turns a null option into "" so the length
     * check in onPageFinished is safe.
     */
    private final String _injectedJavascript;
    private WebView _webView;
    private String _accessToken;
    /**
     * The only operation slot; load, goBack, clearHistory, evaluateJs, updateLayout and release
     * put their future here, while canGoBack and cancelPendingOperation do not.
     */
    private WebViewFuture _currentFuture;
    /**
     * Set by release and never reset, so a second release while teardown is queued returns the
     * future already in the slot.
     */
    private boolean _releasing;

    public BlingWebViewClient(AndroidUnityProxy proxy, WebView webView, FrameLayout frameLayout, String injectedJavascript) {

        _proxy = proxy;
        _webView = webView;
        _frameLayout = frameLayout;
        _whitelistedDomains = new HashSet<>();
        _injectedJavascript = injectedJavascript;
    }

    /** returns true if a non-cancelable future is pending. cancels and clears a cancelable pending future */
    private boolean cannotBeginNewFuture()
    {
        // A future that is complete, or a null slot, never blocks; cancelling leaves the slot null
        // so the caller can store its own future.
        if (_currentFuture != null && _currentFuture.getPending()) {
            if (!_currentFuture.isCancelable()) {
                return true;
            }
            _currentFuture.setComplete(1);
            _currentFuture = null;
        }
        return false;
    }

    private View getUnitySurfaceView() {
        // Looks the view id up by resource name at run time on the calling thread; a zero id makes
        // findViewById return null and leads to the error log.
        int resource = UnityPlayer.currentActivity.getResources().getIdentifier("unitySurfaceView", "id", UnityPlayer.currentActivity.getPackageName());
        View unityView = UnityPlayer.currentActivity.findViewById(resource);
        if (unityView == null) {
            _proxy.ULog_LogError("failed to find surfaceView");
        }

        return unityView;
    }

    private boolean isAllowedUrl(String url) {
        try {
            // Uri.parse throws on a null string, so a null URL lands in the catch and is refused.
            return isAllowedUrl(Uri.parse(url));
        }
        catch (Exception ex) {
            return false;
        }
    }
    /**
     * Returns 0 when the host is stored and 9 for a null or empty host.
     */
    public int addWhitelistedDomain(String host)
    {
        if (host != null && host.length() != 0) {
            _whitelistedDomains.add(host);
            return 0;
        }
        return 9;
    }

    public WebViewFuture callJsFunction(String funcName, String argsJson)
    {
        Log.v(TAG, String.format("calling %s with %s", funcName, argsJson));
        // The arguments are pasted in verbatim, so argsJson must be a valid JS expression:
        // funcName "onData" and argsJson {"a":1} give onData({"a":1}).
        return  evaluateJs(String.format("%s(%s)", funcName, argsJson));
    }

    public boolean canCancelOperation()
    {
        return hasPendingOperation() && _currentFuture.isCancelable();
    }

    public WebViewFuture canGoBack()
    {
        // Reads state only, so it neither checks nor fills _currentFuture and can run beside a
        // pending load.
        final WebViewFuture future = WebViewFuture.createPending(this, true, "canGoback");

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (_webView == null) {
                future.setError(6, -1, "view is null");
                return;
            }

            future.setBooleanResult(_webView.canGoBack());
            future.setComplete(0);
        });
        return future;
    }

    public WebViewFuture cancelPendingOperation()
    {
        final WebViewFuture future = WebViewFuture.createPending(this, false, "cancelPending");

        // With nothing pending there is nothing to cancel, so success is reported at once.
        if (!hasPendingOperation()) {
            future.setComplete(0);
            return future;
        }

        // Cancelable pending work is completed with code 1 and dropped before loading stops.
        if (cannotBeginNewFuture()) {
            future.setError(10, -1, "cannot cancel the pending future");
            return future;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                _webView.stopLoading();
                future.setComplete(0);
            }
            catch (Exception ex) {
                future.setError(2, -1, ex.getMessage());
            }
        });
        return future;
    }

    public WebViewFuture clearHistory()
    {
        final WebViewFuture future = WebViewFuture.createPending(this, true, "clearHistory");

        // Unlike other operations this refuses even a cancelable pending future rather than
        // cancelling it.
        if (hasPendingOperation()) {
            future.setError(5, -1, "cannot clear history during a pending operation");
            return future;
        }

        _currentFuture = future;

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                _webView.clearHistory();
                future.setComplete(0);
            }
            catch (Exception ex) {
                future.setError(2, -1, ex.getMessage());
            }
        });

        return future;
    }

    public WebViewFuture evaluateJs(String js)
    {
        final WebViewFuture future = WebViewFuture.createPending(this, false, "evaluateJs");

        // A non-cancelable future blocks this script and it completes with 5 instead of being
        // queued.
        if (cannotBeginNewFuture()) {
            future.setComplete(5);
            return future;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Log.d(TAG, String.format("evaluating js %s",js));
            // The script's return value is dropped; the future only signals that evaluation
            // finished.
            _webView.evaluateJavascript(js, value -> {
                future.setComplete(0);
            });
        });

        // Stored after the post; the runnable only touches the local future, so the order does not
        // matter to it.
        _currentFuture = future;
        return future;
    }

    public int getHeight()
    {
        // Reports the size of Unity's surface view, not of the WebView, and -1 when that view is
        // not found.
        View surface = getUnitySurfaceView();
        if (surface == null) {
            return -1;
        }
        return surface.getHeight();
    }

    public int getWidth()
    {
        View surface = getUnitySurfaceView();
        if (surface == null) {
            return -1;
        }
        return surface.getWidth();
    }

    public WebViewFuture goBack()
    {
        final WebViewFuture future = WebViewFuture.createPending(this, true, "goBack");
        if (cannotBeginNewFuture()) {
            future.setError(10, -1, "cannot cancel pending operation");
            return future;
        }

        _currentFuture = future;

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {

                // Checked on the UI thread at run time, since history may change between the call
                // and the post.
                if (!_webView.canGoBack()) {
                    future.setError(12, -1, "cannot go back");
                    return;
                }

                _webView.goBack();
                future.setComplete(0);
            }
            catch (Exception ex) {
                future.setError(2, -1, ex.getMessage());
            }
         });


        return future;
    }

    public boolean hasPendingOperation()
    {
        return _currentFuture != null && _currentFuture.getPending();
    }

    public WebViewFuture loadHtml(@NonNull final String html) {
        final WebViewFuture future = WebViewFuture.createPending(this, true, "loadHtml");

        if (cannotBeginNewFuture()) {
            future.setComplete(5);
        } else {
            // The page goes to loadData as base64 so characters such as '#' or '%' in the HTML are
            // not read as URL syntax.
            final String encoded = Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);

            UnityPlayer.currentActivity.runOnUiThread(() -> {
                // Logs at most the first 12 characters: a 9-character page is logged whole, a
                // 40-character page is cut to 12.
                Log.d(TAG, String.format("LoadHtml: %s", html.substring(0, Math.min(12, html.length()))));
                _webView.loadData(encoded, "text/html", "base64");

                // complete this future on onPageFinished
            });
            // The future stays pending until onPageFinished sees this load, so later operations
            // see it as in progress.
            _currentFuture = future;
        }
        return future;
    }

    public WebViewFuture loadUrl(final String url)
    {
        final WebViewFuture future = WebViewFuture.createPending(this,true, String.format("loadUrl: %s", url));

        if (cannotBeginNewFuture()) {
            future.setComplete(5);
            return future;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Log.d(TAG, String.format("LoadUrl: %s", url));
            // The token is read on the UI thread when the load runs, so a setAccessToken call made
            // before the post runs is used.
            final Map<String, String> headers = new HashMap<>();
            if (_accessToken != null && _accessToken.length() > 0) {
                // Both headers carry the same value; a null or empty token sends neither.
                String fullAccessToken = String.format("Bearer: %s", _accessToken);
                headers.put("Bling-Auth", fullAccessToken);
                headers.put("Authorization", fullAccessToken);
            }
            _webView.loadUrl(url, headers);
            // complete this future on onPageFinished
        });
        _currentFuture = future;
        return future;
    }

    public WebViewFuture loadUrlPost(final String url, final String postData)
    {
        final WebViewFuture future = WebViewFuture.createPending(this,true, String.format("loadUrlPost: %s", url));

        if (cannotBeginNewFuture()) {
            future.setComplete(5);
            return future;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            Log.d(TAG, String.format("LoadUrlPost: %s", url));
            // The request body is the UTF-8 bytes of postData, as given.
            _webView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
            // complete this future on onPageFinished
        });
        _currentFuture = future;
        return future;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, String.format("onPageFinished: progress %d: %s", view.getProgress(), url));
        super.onPageFinished(view, url);

        // Runs on every finished page, including ones that no pending future waits for.
        if (_injectedJavascript.length() > 0){
            _webView.evaluateJavascript(_injectedJavascript, null );
        }

        // Progress 100 filters out onPageFinished calls for a page still loading, and isForUrl
        // ties the event to the load that made the future.
        if (_currentFuture != null && _currentFuture.isForUrl(url) && view.getProgress() == 100) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Captured because _currentFuture may be replaced or cleared before the callback
                // fires.
                final WebViewFuture pendingFuture = _currentFuture;
                // The callback fires once the page content is ready to be drawn, so Unity is told
                // only after the page renders.
                _webView.postVisualStateCallback(6006L, new WebView.VisualStateCallback()  {
                    @Override
                    public void onComplete(long requestId)  {
                        if (_webView != null && pendingFuture != null) {
                            pendingFuture.setComplete(0);

                            // send this notification to Unity after the page is rendered
                            _proxy.OnLoadFinish(url);
                        }
                    }
                });
            } else {
                // Before API 23 the future completes here, when loading ends.
                _currentFuture.setComplete(0);

                // no visual state callback before API 23, send OnLoadFinish now
                _proxy.OnLoadFinish(url);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only logged; a pending load future is not completed by an error, only by onPageFinished.
        Log.e(TAG, String.format("onReceivedError: %d, %s, %s", errorCode, description, failingUrl));
    }

    public WebViewFuture release()
    {
        // if this instance was already released, return a completed future
        if (_webView == null) {
            Log.w(TAG, "web view was already released!");
            final WebViewFuture future = WebViewFuture.createPending(this, false,  "release");
            future.setComplete(0);
            return future;
        }

        // Teardown is already queued, so the release future, unless replaced, is handed back
        // rather than queuing a second destroy.
        if (_releasing) {
            return _currentFuture;
        }

        // A pending operation, cancelable or not, is completed with code 1 since the view it needs
        // is about to go away.
        if (_currentFuture != null && _currentFuture.getPending()) {
            _currentFuture.setComplete(1);
        }

        Log.d(TAG, "releasing BlingWebView ...");
        final WebViewFuture future = WebViewFuture.createPending(this, false, "release");
        _currentFuture = future;
        _releasing = true;

        // on the UI thread: remove the webview from the frame layout, destroy it
        // and complete the future
        UnityPlayer.currentActivity.runOnUiThread(() -> {

            // The view is detached before destroy so the layout no longer holds a destroyed
            // WebView.
            _frameLayout.removeAllViews();
            _webView.stopLoading();
            _webView.destroy();

            // Completes only if nothing replaced the release future in the slot while the runnable
            // was queued.
            if (_currentFuture == future) {
                _currentFuture.setComplete(0);
                _currentFuture = null;
            }

            // Cleared last; from then on release takes its early path.
            _webView = null;
        });
        return future;
    }

    public void setAccessToken(String accessToken) {
        this._accessToken = accessToken;
    }

    public void setBackgroundColor(float red, float green, float blue, float alpha)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The float overload of Color.argb needs API 26, so older versions build the ARGB int
            // by hand.
            _webView.setBackgroundColor(Color.argb(alpha, red, green, blue));
        }
        else {
            // keep the low 8 bits of each channel
            int r = Math.round(red * 255f) & 0xFF;
            int g = Math.round(green * 255f) & 0xFF;
            int b = Math.round(blue * 255f) & 0xFF;
            int a = Math.round(alpha * 255f) & 0xFF;

            // For (red 1, green 0.5, blue 0, alpha 1) this gives a=255, r=255, g=round(127.5)=128,
            // b=0, that is 0xFFFF8000.
            int color = (a << 24) | (r << 16) | (g << 8) | b;
            _webView.setBackgroundColor(color);
        }
    }

    public void setPosition(int x, int y, int width, int height) {
        // The shared LayoutParams object is edited on the calling thread and only applied on the
        // UI thread; no future tracks it.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)_webView.getLayoutParams();
        param.leftMargin = x;
        param.topMargin = y;
        param.width = width;
        param.height = height;
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            _webView.setLayoutParams(param);
        });
    }

    public void setVisibility(final boolean visible) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            int curVisibility = _webView.getVisibility();
            // INVISIBLE keeps the view's place in the layout, unlike GONE; the view is only
            // touched when the state really changes.
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            if (curVisibility != visibility) {
                Log.d(TAG, String.format("setting visibility to %s", visible ? "visible" : "invisible"));
                _webView.setVisibility(visibility);
                if (visible) {
                    // refresh the layout when shown again
                    _webView.requestLayout();
                }
            }
        });
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Log.d(TAG, String.format("shouldInterceptRequest: %s", request.getUrl()));
        Uri uri = request.getUrl();
        // Returning null lets the WebView fetch the resource normally; this runs for every
        // resource, not only top-level pages.
        if (isAllowedUrl(uri))
            return null;

        // Any refused resource gets the bundled denial page as its body with status 403.
        InputStream responseData = UnityPlayer.currentActivity.getResources().openRawResource(R.raw.denied_response);
        return new WebResourceResponse(
                "text/html",
                "utf8",
                403,
                String.format("%s is not allowed", uri.getHost()),
                new HashMap<>(),
                responseData);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d(TAG, String.format("shouldOverrideUrlLoading: %s", url));
        // Returning false lets the WebView load the allowed URL itself.
        if (isAllowedUrl(url))
            return false;

        Log.d(TAG, String.format("shouldOverrideUrlLoading: forwarding %s to Unity", url));
        // forward the URL back to unity and do not load it.
        _proxy.OnReceivedUrl(url);
        // True cancels the navigation, so the page stays put and Unity decides what to do with the
        // URL.
        return true;
    }

    public WebViewFuture snapshot()
    {
        final WebViewFuture future = WebViewFuture.createPending(this ,true, "snapshot");
        if (_webView == null) {
            future.setError(6, -1, "web view is null");
            return future;
        }

        future.setError(13, -1, "not implemented");
        return future;
    }

    /// updates the layout of the WebView and completes the future after the layout is updated
    public WebViewFuture updateLayout(int x, int y, int width, int height) {
        if (cannotBeginNewFuture()) {
            // A plain WebViewFuture, not one made by createPending, carries the error here.
            WebViewFuture future = new WebViewFuture();
            future.setError(5, -1, "cannot cancel an in-progress future");
            return future;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_webView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.width = width;
        params.height = height;
        WebViewFuture future = WebViewFuture.createPending(this, true, "updatePosition");

        // once we get the OnLayoutChange, we are done with the operation
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            _webView.invalidate();
            // The listener is attached before setLayoutParams so the layout pass it triggers is
            // caught; it removes itself after its first call.
            _webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    future.setComplete(0);
                    _webView.removeOnLayoutChangeListener(this);
                }
            });

            _webView.setLayoutParams(params);
        });
        // Stored after the post, as in evaluateJs; the runnable only uses the local future.
        _currentFuture = future;

        return future;
    }

    /** returns true if this domain is whitelisted by the client */
    private boolean isAllowedUrl(@NonNull Uri uri) {
        final String uriHost = uri.getHost();

        // URIs with no host, such as the data: page from loadHtml, are always allowed.
        if (uriHost == null)
           return true;

        // Only exact matches count: a subdomain of a listed host is refused unless it is listed
        // itself.
        for (String host : _whitelistedDomains) {
            if (host != null) {
                if (uriHost.compareToIgnoreCase(host) == 0) {
                    return true;
                }
            }
        }

        Log.e(TAG, String.format("host not allowed: %s", uriHost));
        return false;
    }

    /** makes the WebView, laid over Unity's activity, and its client, from the options that Unity builds */
    public static BlingWebViewClient create(final AndroidUnityProxy proxy, final CreationOptions options) throws Exception {
        final Activity activity = UnityPlayer.currentActivity;
        // Views must be made on the UI thread, so the whole setup runs as a task there and its
        // result is read back.
        final FutureTask<BlingWebViewClient> task = new FutureTask<>(() -> {
            FrameLayout frameLayout = new FrameLayout(activity);
            // The frame fills the activity so margins in the WebView's params place it in content
            // coordinates.
            activity.addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(options.Width, options.Height);
            params.leftMargin = options.X;
            params.topMargin = options.Y;
            WebView webView = new WebView(activity);
            frameLayout.addView(webView, params);
            webView.getSettings().setJavaScriptEnabled(true);
            WebView.setWebContentsDebuggingEnabled(options.Debuggable);
            webView.setVisibility(options.Visible ? View.VISIBLE : View.INVISIBLE);
            // The client keeps both the WebView and its frame so release can detach and destroy
            // them later.
            BlingWebViewClient client = new BlingWebViewClient(proxy, webView, frameLayout, options.InjectedJavascript != null ? options.InjectedJavascript : "");
            webView.setWebViewClient(client);
            return client;
        });
        activity.runOnUiThread(task);
        // Blocks until the UI thread has built the view; an exception inside the task comes out
        // here wrapped by FutureTask.
        final BlingWebViewClient client = task.get();
        if (options.InitialPageHtml != null && !options.InitialPageHtml.isEmpty()) {
            // Queued after creation as a normal loadHtml, so its future is pending in the slot
            // when create returns.
            client.loadHtml(options.InitialPageHtml);
        }
        return client;
    }

    static AndroidUnityProxy getProxy(BlingWebViewClient client) {
        // Static accessor that gives other classes in this package the client's proxy.
        return client._proxy;
    }

    /**
     * Values passed in from Unity; X, Y, Width and Height become FrameLayout margins and size in
     * pixels.
     */
    public static class CreationOptions {
        public int X;
        public int Y;
        public int Width;
        public int Height;
        public boolean Visible;
        public boolean Debuggable;
        public String InitialPageHtml;
        public String InjectedJavascript;

        public CreationOptions(int x, int y, int width, int height, boolean visible, boolean debuggable, String initialPageHtml, String injectedJavascript) {
            X = x;
            Y = y;
            Width = width;
            Height = height;
            Visible = visible;
            Debuggable = debuggable;
            InitialPageHtml = initialPageHtml;
            InjectedJavascript = injectedJavascript;
        }
    }
}
