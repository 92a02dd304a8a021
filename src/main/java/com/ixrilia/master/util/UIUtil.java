/*
 * Holds the application context for code that has no Context of its own; init must run before any
 * getter is used.
 */
package com.ixrilia.master.util;

import android.content.Context;

public class UIUtil {
    private static Context sContext;

    public static void init(Context context) {
        // Keeping the application context rather than the caller avoids holding on to an Activity.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static int getColor(int resId) {
        return sContext.getResources().getColor(resId);
    }
}
