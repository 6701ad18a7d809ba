/*
 * Adds stop-loading, background-color and JavaScript-bridge operations to the WebView held by a
 * CWebViewPlugin. Each public method posts its work to the UI thread of
 * UnityPlayer.currentActivity, pulls the plugin's private mWebView field out by reflection, and
 * logs any failure under "BLINGW" rather than throwing. Callers therefore get no result or error
 * back.
 */
package com.elnonia.web;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import net.gree.unitywebview.CWebViewPlugin;

public class WebViewExtensions {
    public static void stopLoading(final CWebViewPlugin plugin){
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try{
                getWebViewFromPlugin(plugin).stopLoading();
            } catch(Exception ex){
                Log.e("BLINGW", String.format("failed to stop loading: %s", ex.getMessage()));
            }
        });
    }

    public static void setBackgroundColor(final CWebViewPlugin plugin,
                                          final float red,
                                          final float green,
                                          final float blue,
                                          final float alpha) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                WebView webView = getWebViewFromPlugin(plugin);
                // Color.argb with float components in 0..1 exists only from API 26, so older
                // levels pack the int by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    webView.setBackgroundColor(Color.argb(alpha, red, green, blue));
                } else {
                    // Each channel is scaled and masked to 8 bits, e.g. red 0.5 gives round(127.5)
                    // = 128 = 0x80. Out-of-range input is not clamped: 1.2 gives 306, masked to
                    // 50.
                    int r = Math.round(255 * red);
                    int g = Math.round(255 * green);
                    int b = Math.round(255 * blue);
                    int a = Math.round(alpha * 255);
                    webView.setBackgroundColor((a & 0xff)<<24 | (r & 0xff)<<16 | (g & 0xff)<<8 | (b & 0xff));
                }
            } catch (Exception ex) {
                Log.e("BLINGW", String.format("failed to set background color: %s", ex.getMessage()));
            }
        });
    }

    public static void addJavascriptInterface(final AndroidJavascriptProxy proxy, final CWebViewPlugin plugin) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try{
                WebView webView = getWebViewFromPlugin(plugin);
                // Page script reaches this object as window.app, so it can call
                // window.app.postMessage(text).
                webView.addJavascriptInterface(new JsIntercept(proxy), "app");
            } catch(Exception ex) {
                Log.e("BLINGW", String.format("failed to add js interface: %s", ex.getMessage()));
            }
        });
    }

    public static void addBlacklistedDomain(final CWebViewPlugin plugin, final String domain) {
        // Currently a no-op.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
        });
    }

    /**
     * A plugin whose mWebView is still null yields null here, so the caller's next call throws
     * NullPointerException, which its catch logs.
     */
    private static WebView getWebViewFromPlugin(final CWebViewPlugin plugin) throws IllegalAccessException, NoSuchFieldException {
        Field mWebView = CWebViewPlugin.class.getDeclaredField("mWebView");
        mWebView.setAccessible(true);
        return (WebView) mWebView.get(plugin);
    }

    /**
     * Wrapping the proxy means postMessage is the only method page script can call.
     */
    private static class JsIntercept {
        private final AndroidJavascriptProxy _proxy;

        public JsIntercept(AndroidJavascriptProxy proxy){
            _proxy = proxy;
        }

        @JavascriptInterface
        public void postMessage(String message){
            // WebView runs this on its own background thread, not the UI thread.
            _proxy.PostMessage(message);
        }
    }
}
