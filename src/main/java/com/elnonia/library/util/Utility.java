/*
 * Reads this app's own package name and installed versionName from a Context. If the package info
 * cannot be found, the failure is logged through UnityLog and the version becomes an empty string.
 */
package com.elnonia.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Utility {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** the installed package's versionName, or "" when it cannot be read */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            UnityLog.error("failed to read version name: " + e.getMessage());
            return "";
        }
    }
}
