/*
 * Robolectric shadow for WebView that adds each script passed to evaluateJavascript to one static
 * list, in call order, before the usual shadow behaviour; Host.launch clears the list.
 */
package com.ixrilia.master;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps every script that the app runs in a web view, in order. */
@Implements(WebView.class)
public class JsRecorder extends ShadowWebView {
    /**
     * Shared by every web view; a loop over it must hold its lock, as Host.last does.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
