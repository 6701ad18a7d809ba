package com.elnonia.webview;

/** implemented by Unity: receives the events of a BlingWebViewClient */
public interface AndroidUnityProxy {
    void ULog_LogError(String message);

    void OnLoadFinish(String url);

    void OnReceivedUrl(String url);
}
