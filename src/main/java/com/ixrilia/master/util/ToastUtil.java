/*
 * Shows short toasts using the application context from UIUtil.
 */
package com.ixrilia.master.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Shows on the main thread, whichever thread calls it. */
    public static void show(final String message) {
        // Even from the main thread, the toast appears only after the current message has finished
        // running.
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UIUtil.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
