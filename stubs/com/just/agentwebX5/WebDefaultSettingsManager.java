/* Part of the AgentWeb stand-in: the default web view settings. */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

public class WebDefaultSettingsManager implements WebSettings {
    private static WebDefaultSettingsManager sInstance;

    public static synchronized WebDefaultSettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new WebDefaultSettingsManager();
        }
        return sInstance;
    }

    /**
     * Sets just these five options, fewer than AgentWeb's own default settings.
     */
    @Override
    public WebSettings toSetting(WebView webView) {
        com.tencent.smtt.sdk.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        return this;
    }
}
