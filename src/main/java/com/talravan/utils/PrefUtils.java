/*
 * Reads and writes string and boolean settings by key, reopening the same private preferences file
 * through the given context on every call.
 */
package com.talravan.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All app settings live in one SharedPreferences file.
 */
public class PrefUtils {

    private static final String PREF_NAME = "talravan_pref";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPrefString(Context context, String key) {
        // A key never written reads as an empty string, so callers cannot tell it apart from a
        // stored empty value.
        return getPref(context).getString(key, "");
    }

    public static void setSharedPrefStringData(Context context, String key, String value) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        getPref(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPrefBoolean(Context context, String key) {
        return getPref(context).getBoolean(key, false);
    }

    public static void setSharedPrefBooleanData(Context context, String key, boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }
}
