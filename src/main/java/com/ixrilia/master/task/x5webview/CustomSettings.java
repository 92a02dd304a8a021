package com.ixrilia.master.task.x5webview;

import com.just.agentwebX5.WebDefaultSettingsManager;
import com.just.agentwebX5.WebSettings;
import com.tencent.smtt.sdk.WebView;

/** The app's web view settings: the defaults, plus wide pages fitted to the screen. */
public class CustomSettings extends WebDefaultSettingsManager {
    @Override
    public WebSettings toSetting(WebView webView) {
        super.toSetting(webView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        return this;
    }
}
