package com.elnonia.util;

import android.content.Context;
import android.util.Log;

import com.elnonia.library.util.UnityLog;

public final class ULog {
    /** logs the error and forwards it to Unity */
    public static void LogError(Context context, String message) {
        Log.e(UnityLog.TAG, message);
        UnityLog.error(message);
    }
}
