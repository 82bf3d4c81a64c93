/*
 * Typed get and put helpers over one private SharedPreferences file. The file is looked up by the
 * current PREFERENCE_NAME on every call, so changing that name sends all later reads and writes to
 * a different file.
 */
package com.ixsaza.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values in the shared preferences file named PREFERENCE_NAME.
 */
public class PreferencesUtils {
    /**
     * Set once at start-up to the file the app opens itself.
     */
    public static String PREFERENCE_NAME = "preferences";

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the value, but no write error is reported to the caller.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
