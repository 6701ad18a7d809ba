/*
 * Routes log messages to a proxy registered by the host, so that each proxy call runs on the
 * thread named UnityMain. setProxy stores the proxy and, once only, captures a Handler for the
 * calling thread's looper. Each level method calls the proxy directly when already on UnityMain
 * and otherwise posts the call through that Handler. Messages are silently dropped when no proxy
 * is set, or when called off UnityMain before the Handler exists.
 */
package com.elnonia.library.util;

import android.os.Handler;
import android.os.Looper;

import com.elnonia.shared.library.util.ThreadDetect;

/**
 * This class forwards log messages to Unity through a proxy, if one is set
 */
public final class UnityLog {
  public final static String TAG = "BLING";
  /**
   * Set only by setProxy, and only when that runs on UnityMain with a looper; clearing the proxy
   * keeps it.
   */
  private static Handler _unityMainHandler;
  /**
   * While null, every level method returns without logging.
   */
  private static IAndroidUnityLogProxy _logProxyInstance;

  public static void error(String err) {
    if (_logProxyInstance != null) {
      if (ThreadDetect.isUnityMainThread()) {
        _logProxyInstance.error(err); // log immediately
      } else { // post message to unity main thread
        // Local copies make the posted lambda use the proxy present at call time, even if setProxy
        // replaces or clears it before the post runs. The other level methods follow the same
        // pattern.
        Handler unityMainHandler = _unityMainHandler;
        IAndroidUnityLogProxy proxy = _logProxyInstance;
        // Without a Handler, because setProxy never ran on UnityMain, the message is discarded.
        if (unityMainHandler != null) {
          unityMainHandler.post(() -> proxy.error(err));
        }
      }
    }
  }

  public static void log(String msg) {
    if (_logProxyInstance != null) {
      if (ThreadDetect.isUnityMainThread()) {
        _logProxyInstance.log(msg); // log immediately
      } else { // post message to unity main thread
        Handler unityMainHandler = _unityMainHandler;
        IAndroidUnityLogProxy proxy = _logProxyInstance;
        if (unityMainHandler != null) {
          unityMainHandler.post(() -> proxy.log(msg));
        }
      }
    }
  }

  public static void setProxy(IAndroidUnityLogProxy proxy) {
    if (proxy == null) {
      _logProxyInstance = null;

      debug("Unity log proxy is cleared");
    } else {
      // The proxy is stored before the thread checks, so the error and debug calls below already
      // see it.
      _logProxyInstance = proxy;

      // The Handler is created at most once; later setProxy calls from any thread reuse it.
      if (_unityMainHandler == null) {
        Looper mainLooper = Looper.myLooper();
        if (mainLooper == null) {
          error("Unity main looper is null!");
        } else if (!mainLooper.getThread().getName().equals("UnityMain")) {
          error("setProxy must be called from Unity main thread!");
        } else {
          _unityMainHandler = new Handler(mainLooper);
        }
      }

      debug("Unity log proxy is set");
    }
  }

  public static void verbose(String msg) {
    if (_logProxyInstance != null) {
      if (ThreadDetect.isUnityMainThread()) {
        _logProxyInstance.verbose(msg); // log immediately
      } else { // post message to unity main thread
        Handler unityMainHandler = _unityMainHandler;
        IAndroidUnityLogProxy proxy = _logProxyInstance;
        if (unityMainHandler != null) {
          unityMainHandler.post(() -> proxy.verbose(msg));
        }
      }
    }
  }

  public static void warn(String msg) {
    if (_logProxyInstance != null) {
      if (ThreadDetect.isUnityMainThread()) {
        _logProxyInstance.warn(msg); // log immediately
      } else { // post message to unity main thread
        Handler unityMainHandler = _unityMainHandler;
        IAndroidUnityLogProxy proxy = _logProxyInstance;
        if (unityMainHandler != null) {
          unityMainHandler.post(() -> proxy.warn(msg));
        }
      }
    }
  }

  public static void debug(String msg)
  {
    if (_logProxyInstance != null) {
      if (ThreadDetect.isUnityMainThread()) {
        _logProxyInstance.debug(msg); // log immediately
      } else { // post message to unity main thread
        Handler unityMainHandler = _unityMainHandler;
        IAndroidUnityLogProxy proxy = _logProxyInstance;
        if (unityMainHandler != null) {
          unityMainHandler.post(() -> proxy.debug(msg));
        }
      }
    }
  }

  /**
   * Forwards only when the caller is the Android main thread; from any other thread the message is
   * dropped. error then posts again if the main thread is not UnityMain.
   */
  public static void logErrorOnUiThread(String msg) {
    if (ThreadDetect.isUiThread()) {
      error(msg);
    }
  }

/**
 * log sink set through setProxy
 * */
public interface IAndroidUnityLogProxy {
  void debug(String msg);

  void error(String err);

  void log(String msg);

  void verbose(String msg);

  void warn(String msg);
}

}
