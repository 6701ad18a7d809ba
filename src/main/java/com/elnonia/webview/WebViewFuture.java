/*
 * Fields are volatile, and setComplete clears _pending only after the result code is stored.
 * setError stores the native code and message before that step as well. A reader that sees
 * getPending() false therefore also sees these values. A boolean result gets the same guarantee
 * only if setBooleanResult is called before setComplete.
 */
package com.elnonia.webview;

/**
 * The outcome of one BlingWebViewClient operation. It is set on the UI thread and read from Unity's thread:
 * Unity polls getPending() and then reads the result.
 */
public class WebViewFuture {
    private final BlingWebViewClient _client;
    private final boolean _cancelable;
    private final String _name;
    private volatile int _resultCode;
    private volatile int _nativeErrorCode;
    private volatile String _errorMessage = "";
    private volatile boolean _booleanResult;
    private volatile boolean _pending = true;

    /**
     * This form has no client, so setError only stores the error and reports it nowhere.
     */
    public WebViewFuture() {
        this(null, false, "");
    }

    private WebViewFuture(BlingWebViewClient client, boolean cancelable, String name) {
        _client = client;
        _cancelable = cancelable;
        _name = name;
    }

    public static WebViewFuture createPending(BlingWebViewClient client, boolean cancelable, String name) {
        return new WebViewFuture(client, cancelable, name);
    }

    public boolean getPending() {
        return _pending;
    }

    public boolean isCancelable() {
        return _cancelable;
    }

    public String getName() {
        return _name;
    }

    public int getResultCode() {
        return _resultCode;
    }

    public int getNativeErrorCode() {
        return _nativeErrorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public boolean getBooleanResult() {
        return _booleanResult;
    }

    public void setBooleanResult(boolean result) {
        _booleanResult = result;
    }

    public void setComplete(int code) {
        _resultCode = code;
        _pending = false;
    }

    public void setError(int code, int nativeErrorCode, String message) {
        _nativeErrorCode = nativeErrorCode;
        _errorMessage = message;
        // Completion comes after the error details are stored, so a poller never sees a finished
        // future with a stale message.
        setComplete(code);
        if (_client != null) {
            // A future tied to a client also reports through that client's proxy, e.g. name
            // "loadUrl: x", code 3 and message "timeout" give "loadUrl: x failed (3): timeout".
            BlingWebViewClient.getProxy(_client).ULog_LogError(String.format("%s failed (%d): %s", _name, code, message));
        }
    }

    /** true for the page that this future's own load asked for */
    public boolean isForUrl(String url) {
        if (url == null) {
            return false;
        }
        if (_name.equals("loadHtml")) {
            return url.startsWith("data:");
        }
        return _name.equals("loadUrl: " + url) || _name.equals("loadUrlPost: " + url);
    }
}
