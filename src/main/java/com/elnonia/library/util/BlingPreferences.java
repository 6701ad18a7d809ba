/*
 * Wraps one private SharedPreferences file to read, write, check and delete string keys, logging
 * each call through UnityLog. Instances come only from the create factories. Every operation
 * fetches the preferences again from the stored context, and writes commit with apply.
 */
package com.elnonia.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BlingPreferences {
    public static final String SHARED_SIGN_IN_LAST_TS = "sharedSignInTs";
    public static final String SHARED_SIGN_IN_LAST_UID = "sharedSignInUid";

    private static final String PREFS_NAME = "BlingPreferences";

    private final Context _context;

    private BlingPreferences(@NonNull Context context) {
        this._context = context;
    }

    private SharedPreferences.Editor GetEditor() {
        return this.GetPrefs().edit();
    }

    private SharedPreferences GetPrefs() {
        return this._context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the application context rather than the activity, so the helper can outlive the
     * activity that created it.
     */
    public static BlingPreferences create(@NonNull Activity activity) {
        return new BlingPreferences(activity.getApplicationContext());
    }

    public static BlingPreferences create(@NonNull Context context) {
        return new BlingPreferences(context);
    }

    public void deleteKey(@NonNull String key) {
        UnityLog.debug("deleteKey: " + key);

        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the change.
        this.GetEditor().remove(key).apply();
    }

    public boolean hasKey(@NonNull String key) {
        UnityLog.debug("hasKey: " + key);

        return this.GetPrefs().contains(key);
    }

    @Nullable
    public String readString(@NonNull String key, @Nullable String defValue) {
        UnityLog.debug("readString: " + key);

        return this.GetPrefs().getString(key, defValue);
    }

    public void writeString(@NonNull String key, @Nullable String value) {
        UnityLog.debug("writeString: " + key + " = " + value);

        // A null value makes putString remove the key, just as deleteKey does.
        this.GetEditor().putString(key, value).apply();
    }
}
