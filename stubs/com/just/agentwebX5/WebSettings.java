/* Part of the AgentWeb stand-in: settings applied to the web view it builds. */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

public interface WebSettings {
    WebSettings toSetting(WebView webView);
}
