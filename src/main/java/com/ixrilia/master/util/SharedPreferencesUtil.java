/*
 * Reads and writes typed values in the private "config" preferences file. UIUtil.init must run
 * first, since prefs otherwise calls getSharedPreferences on a null context. Reading a key with a
 * different type from the one it was saved under throws ClassCastException.
 */
package com.ixrilia.master.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
    private static SharedPreferences prefs() {
        return UIUtil.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so an immediate read
        // sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void removeValue(String key) {
        prefs().edit().remove(key).apply();
    }
}
