package com.ixrilia.master;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start (see README): launches MainActivity, grants its permissions, ends the first page
 * load, then calls the xview methods of the file -Dcalls (one per line: "method {json}", or
 * "method arg1 arg2") and prints the page calls, toasts and started activities that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = Host.started();
        int seen = print(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/example.calls")))) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split(" ", 2);
            Object[] args = parts.length == 1 ? new Object[0]
                    : parts[1].startsWith("{") ? new Object[]{parts[1]} : parts[1].split(" ", 2);
            System.out.println("> " + line);
            for (Method method : host.xview().getClass().getMethods()) {
                if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
                    method.invoke(host.xview(), args);
                }
            }
            Host.settle(3000);
            seen = print(seen);
        }
    }

    private static int toasts;

    private static int print(int seen) {
        while (seen < JsRecorder.calls.size()) {
            System.out.println("js: " + JsRecorder.calls.get(seen++));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + intent);
        }
        return seen;
    }
}
