// Stand-in for the WebView plug-in that Unity loads: it holds its WebView in the private field mWebView.
package net.gree.unitywebview;

import android.app.Activity;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class CWebViewPlugin {
    private WebView mWebView;

    /** called by the host to set the plug-in up: makes its WebView on Unity's activity */
    public void Init() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> mWebView = new WebView(activity));
    }
}
