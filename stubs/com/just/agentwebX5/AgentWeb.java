/*
 * Stand-in for the AgentWeb X5 web view wrapper (com.just.agentwebX5), which can't be had here:
 * builds a com.tencent.smtt.sdk.WebView (the real X5 view of tbssdk) with the caller's clients,
 * settings and progress indicator, registers JavaScript objects and calls page functions.
 */
package com.just.agentwebX5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.nohttp.NoHttp;
import com.lishide.nohttputils.nohttp.CallServer;

public class AgentWeb {
    /** Request code of the page's file chooser, answered through uploadFileResult. */
    public static final int FILE_CHOOSER_REQUEST_CODE = 596;

    public enum SecurityType {
        defaultCheck, strict
    }

    private final Activity mActivity;
    private final WebView mWebView;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ValueCallback<Uri[]> mFilePathCallback;

    private AgentWeb(AgentBuilder builder) {
        mActivity = builder.activity;
        mWebView = new WebView(mActivity);
        builder.settings.toSetting(mWebView);
        if (builder.webViewClient != null) {
            mWebView.setWebViewClient(builder.webViewClient);
        }
        mWebView.setWebChromeClient(new ChromeClient(builder));
        if (builder.securityType == SecurityType.strict) {
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            mWebView.removeJavascriptInterface("accessibility");
            mWebView.removeJavascriptInterface("accessibilityTraversal");
        }
        if (builder.downLoadResultListener != null) {
            final DownLoadResultListener listener = builder.downLoadResultListener;
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long length) {
                    String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    final String path = folder + "/" + Uri.parse(url).getLastPathSegment();
                    CallServer.getDownloadInstance().add(0, NoHttp.createDownloadRequest(url, folder, Uri.parse(url).getLastPathSegment(), false, true),
                            new com.yanzhenjie.nohttp.download.DownloadListener() {
                                @Override
                                public void onFinish(int what, String filePath) {
                                    listener.success(filePath);
                                }

                                @Override
                                public void onDownloadError(int what, Exception e) {
                                    listener.error(path, url, String.valueOf(e.getMessage()), e);
                                }
                            });
                }
            });
        }
        FrameLayout frame = new FrameLayout(mActivity);
        frame.addView(mWebView, new FrameLayout.LayoutParams(-1, -1));
        if (builder.indicator != null) {
            float density = mActivity.getResources().getDisplayMetrics().density;
            frame.addView(builder.indicator, new FrameLayout.LayoutParams(-1, (int) (3 * density), Gravity.TOP));
        }
        builder.parent.addView(frame, builder.layoutParams);
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    public AgentWeb go(String url) {
        if (url != null && url.length() > 0) {
            mWebView.loadUrl(url);
        }
        return this;
    }

    /**
     * Returns this AgentWeb itself, where AgentWeb hands back separate holder objects;
     * getJsEntraceAccess, getWebLifeCycle and getWebCreator likewise return this.
     */
    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public AgentWeb addJavaObject(String name, Object object) {
        mWebView.addJavascriptInterface(object, name);
        return this;
    }

    public AgentWeb getJsEntraceAccess() {
        return this;
    }

    /** Calls the page function with the params as string arguments, on the main thread. */
    public void quickCallJs(String method, String... params) {
        StringBuilder js = new StringBuilder(method).append('(');
        for (int i = 0; params != null && i < params.length; i++) {
            if (i > 0) js.append(',');
            js.append('\'').append(params[i].replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
        }
        final String script = js.append(')').toString();
        Runnable call = new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mMainHandler.post(call);
        }
    }

    /** Back goes back in the web view's history while there is one. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /** Hands the picked files (none when cancelled) to the page's pending file chooser. */
    public void uploadFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || mFilePathCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mFilePathCallback = null;
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    public void onDestroy() {
        ViewGroup parent = (ViewGroup) mWebView.getParent();
        if (parent != null) {
            parent.removeView(mWebView);
        }
        mWebView.destroy();
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView get() {
        return mWebView;
    }

    /** Passes progress to the indicator, titles to the callback, and the rest to the caller's client. */
    private class ChromeClient extends WebChromeClient {
        private final WebChromeClient mClient;
        private final BaseIndicatorView mIndicator;
        private final ChromeClientCallbackManager.ReceivedTitleCallback mTitleCallback;

        ChromeClient(AgentBuilder builder) {
            mClient = builder.webChromeClient;
            mIndicator = builder.indicator;
            mTitleCallback = builder.titleCallback;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mIndicator != null) mIndicator.setProgress(newProgress);
            if (mClient != null) mClient.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (mTitleCallback != null) mTitleCallback.onReceivedTitle(view, title);
            if (mClient != null) mClient.onReceivedTitle(view, title);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            mFilePathCallback = callback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            mActivity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            return true;
        }
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private BaseIndicatorView indicator;
        private WebSettings settings = WebDefaultSettingsManager.getInstance();
        private ChromeClientCallbackManager.ReceivedTitleCallback titleCallback;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private SecurityType securityType = SecurityType.defaultCheck;
        private DownLoadResultListener downLoadResultListener;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder useDefaultIndicator() {
            indicator = new BaseIndicatorView(activity);
            return this;
        }

        public AgentBuilder customProgress(BaseIndicatorView indicator) {
            this.indicator = indicator;
            return this;
        }

        public AgentBuilder setIndicatorColor(int color) {
            if (indicator != null) indicator.setColor(color);
            return this;
        }

        public AgentBuilder setWebSettings(WebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder setReceivedTitleCallback(ChromeClientCallbackManager.ReceivedTitleCallback callback) {
            titleCallback = callback;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public AgentBuilder setSecutityType(SecurityType type) {
            securityType = type;
            return this;
        }

        public AgentBuilder addDownLoadResultListener(DownLoadResultListener listener) {
            downLoadResultListener = listener;
            return this;
        }

        /**
         * Returns the builder itself, where AgentWeb's createAgentWeb returns a separate prepared
         * object whose ready() builds the AgentWeb.
         */
        public AgentBuilder createAgentWeb() {
            return this;
        }

        public AgentWeb ready() {
            return new AgentWeb(this);
        }
    }
}
