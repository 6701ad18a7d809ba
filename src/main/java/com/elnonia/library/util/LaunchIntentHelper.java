/*
 * Passes each extra of the activity's launch intent to a caller-supplied Callback as a key and a
 * string value. If there is no intent or no extras, it logs that and passes nothing.
 */
package com.elnonia.library.util;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;

public class LaunchIntentHelper {
    public interface Callback {
        void Add(String key, String value);
    }

    public static void captureLaunchIntentData(Activity activity, Callback callback) {
        final Intent intent = activity.getIntent();
        if (intent == null) {
            UnityLog.debug("no intent data");
        } else {
            final BaseBundle extras = intent.getExtras();
            if (extras == null) {
                UnityLog.debug("no extras");
            } else {
                try {
                    for (String key : extras.keySet()) {
                        final Object object = extras.get(key);
                        // Non-null values are converted with toString, and a null extra arrives as
                        // the text "null".
                        String value = object == null ? "null" : object.toString();
                        callback.Add(key, value);
                    }
                } catch (Exception exception) {
                    final String message = exception.getMessage();
                    UnityLog.error(message != null ? message : "null");
                }
            }
        }
    }
}
