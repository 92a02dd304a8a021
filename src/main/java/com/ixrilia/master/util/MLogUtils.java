/*
 * Writes debug and info logs, using the fixed app tag unless a tag is given.
 */
package com.ixrilia.master.util;

import android.util.Log;

public class MLogUtils {
    private static final String TAG = "ixrilia";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
