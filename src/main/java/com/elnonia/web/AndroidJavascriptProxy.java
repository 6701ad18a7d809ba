package com.elnonia.web;

/** implemented by Unity: receives the messages that page script sends through window.app.postMessage */
public interface AndroidJavascriptProxy {
    void PostMessage(String message);
}
