/*
 * Hosts an AgentWeb X5 web view that loads the address from getUrl and exposes a JavaScript bridge
 * object named xview to the page. initViews builds the view, and initData then registers the
 * bridge, so initData must run after initViews or no bridge is added. The page clients log
 * navigation and call pageNavigator as pages start. When the first page finishes, the page's
 * xviewInitSuccess function is called. Results from the bridge come back through callBackJSData.
 * That method either answers the page at once or first fetches third-party login user info, and
 * every reply reaches JavaScript through callBackJsByAndroid.
 */
package com.ixrilia.master.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixrilia.master.R;
import com.ixrilia.master.task.event.Event;
import com.ixrilia.master.task.x5webview.AndroidInterface;
import com.ixrilia.master.task.x5webview.CustomSettings;
import com.ixrilia.master.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.master.util.JsonUtil;
import com.ixrilia.master.util.MLogUtils;
import com.ixrilia.master.util.ToastUtil;
import com.ixrilia.master.util.UIUtil;
import com.just.agentwebX5.AgentWeb;
import com.just.agentwebX5.ChromeClientCallbackManager;
import com.just.agentwebX5.DownLoadResultListener;
import com.just.agentwebX5.WebDefaultSettingsManager;
import com.just.agentwebX5.WebSettings;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xiaheng.sdk.api.UserInfoApi;
import com.xiaheng.sdk.api.XviewCallBackApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseWebActivity extends BaseActivity implements AndroidInterface, XviewCallBackApi.CallBackJSData{
    protected boolean isHaveMessage;
    protected AgentWeb mAgentWeb;
    protected FrameLayout mFrameLayout;
    protected WebViewJavaScriptFunction mFunction;
    protected Map<String, String> jpushMap = new HashMap<>();
    /**
     * Set once by onPageFinished so that firstLoadingFinish runs only for the first finished page,
     * not for later navigations or reloads.
     */
    protected boolean firstLoadUrlFinish = false;
    /**
     * Millisecond start time stamped in onPageStarted; onPageFinished subtracts it to log load
     * duration, so it always measures the most recently started page.
     */
    protected long timeStar;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web);
    }
    @Override
    public void initViews() {
        mFrameLayout = findViewById(R.id.container);
        // The transparent indicator colour hides the progress bar. The chain ends with go, which
        // starts loading whatever getUrl returns, the same value onPageStarted compares against.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mFrameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setIndicatorColor(UIUtil.getColor(R.color.transparent))
                .setWebSettings(new CustomSettings())
                .setReceivedTitleCallback(mCallback)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                .addDownLoadResultListener(mDownLoadResultListener)
                .createAgentWeb()
                .ready()
                .go(getUrl());
    }
    @Override
    public void initListeners() {

    }
    @Override
    public void initData() {
        if (mAgentWeb!=null){
            mFunction = new WebViewJavaScriptFunction(mAgentWeb, context,this, this);
            // The page sees mFunction as window.xview; mFunction also receives this activity as
            // both its AndroidInterface and its data callback, so its results return through
            // callBackJsByAndroid and callBackJSData.
            mAgentWeb.getJsInterfaceHolder().addJavaObject("xview",mFunction);
        }
    }
    protected DownLoadResultListener mDownLoadResultListener=new DownLoadResultListener() {
        @Override
        public void success(String path) {
            // Shows only the text after the last dot: a path ending in report.pdf gives pdf. With
            // no dot, lastIndexOf returns -1 and the whole path is shown.
            ToastUtil.show("下载"+path.substring(path.lastIndexOf(".") + 1, path.length())+"成功");
            MLogUtils.i("Info","path:"+path);
        }

        @Override
        public void error(String path, String resUrl, String cause, Throwable e) {
            // Shows the text after the last slash, so a path ending in /dl/a.apk gives a.apk.
            ToastUtil.show("下载"+path.substring(path.lastIndexOf("/")+1, path.length())+"失败");
            MLogUtils.i("Info","path:"+path+"  url:"+resUrl+"  couse:"+cause+"  Throwable:"+e);
        }
    };
    protected WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            MLogUtils.i("Info", "mWebViewClient shouldOverrideUrlLoading:" + url);
            // Returning false lets the web view load every URL itself; this client only logs it.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLogUtils.i("Info", "url:" + url + " onPageStarted  target:" + getUrl());
            timeStar = System.currentTimeMillis();
            // Exact string comparison: only the start page hides the navigator, and any other
            // address, including a redirect or a trailing-slash variant, shows it.
            if (url.equals(getUrl())) {
                pageNavigator(View.GONE);
            } else {
                pageNavigator(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            MLogUtils.i("Info", "onPageFinished url:" + webView.getUrl() + "  url:" + url);
            long n = System.currentTimeMillis();
            MLogUtils.i("Info", "onPageFinished init used time:" + (n - timeStar));
            // Guards the one-time start-up signal so that later page loads do not call
            // xviewInitSuccess again.
            if (!firstLoadUrlFinish) {
                firstLoadUrlFinish = true;
                firstLoadingFinish(firstLoadUrlFinish);
            }
        }
    };
    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
        }
    };
    protected ChromeClientCallbackManager.ReceivedTitleCallback mCallback = new ChromeClientCallbackManager.ReceivedTitleCallback() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    };
    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }
    @Override
    public void receiveStickyEvent(Event event) {
        if (event!=null){
            event.getCode();
        }
    }

    /**
     * Address loaded by initViews and used as the start page in onPageStarted.
     */
    public String getUrl(){
        return "";
    }

    public WebSettings getSettings(){
        return WebDefaultSettingsManager.getInstance();
    }
    /**
     * Calls the page's xviewInitSuccess with no arguments, which tells scripts that the first page
     * has loaded and the bridge can be used.
     */
    protected void firstLoadingFinish(boolean isLoadingFinish) {
        callBackJsByAndroid("xviewInitSuccess", "");
    }

    /**
     * Hook called on every page start with View.GONE for the start page and View.VISIBLE
     * otherwise; it does nothing here.
     */
    protected void pageNavigator(int visible) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When handleKeyEvent returns true, AgentWeb has consumed the key, for example by stepping
        // back through page history; otherwise default activity handling applies.
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AgentWeb gets the result first for file-chooser uploads, then the bridge for requests it
        // started, and finally super.
        if (mAgentWeb != null) {
            mAgentWeb.uploadFileResult(requestCode, resultCode, data);
        }
        if (mFunction != null) {
            mFunction.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        // mFunction is cleared before the web view is destroyed so that login callbacks arriving
        // later see null and are dropped.
        if (mFunction!=null){
            mFunction.onDestroy();
            mFunction=null;
        }
        if (mAgentWeb!=null){
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }
    @Override
    public void callBackJsByAndroid(String jsMethodName, String result) {
        MLogUtils.d(Thread.class.getSimpleName(), "callBackJsData" + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(jsMethodName) && mAgentWeb != null) {
            // An empty result calls the JS function with a null argument array, meaning no
            // parameters; otherwise the result string, usually JSON, is its one argument.
            if (TextUtils.isEmpty(result)) {
                mAgentWeb.getJsEntraceAccess().quickCallJs(jsMethodName, (String[])null);
            } else {
                mAgentWeb.getJsEntraceAccess().quickCallJs(jsMethodName, result);
            }
        }
    }
    @Override
    public void callBackJSData(Map<String, String> jsNames, Map<String, Object> jsData) {
        if (jsNames != null && jsData != null) {
            final String jsName = jsNames.get("js_name");
            final String js_name_type = jsNames.get("js_name_type");
            if (jsData.get("data") == null) {
                jsData.put("data", jsNames.get("js_name_type"));
                callBackJsByAndroid(jsNames.get("js_name"), JsonUtil.parseMap2Json(jsData));
            } else {
                // Unchecked cast: data must really be a map of strings, or reading a value such as
                // openid throws ClassCastException.
                final Map<String, String> map = (Map<String, String>) jsData.get("data");
                // js_name_type must be non-null here, because a switch on a null String throws
                // NullPointerException. Types other than the three logins produce no JS reply.
                switch (js_name_type) {
                    case "weixinLogin":
                        // Fetches WeChat user info from openid and access_token. Both outcomes go
                        // to callbackThirdLogin: success passes data with a success message, and
                        // failure passes null with the error text.
                        UserInfoApi.getWXUserInfo(map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) mFunction.callbackThirdLogin(data, js_name_type, map, jsName, "登录成功");
                            }

                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) mFunction.callbackThirdLogin(null, js_name_type, map, jsName, msg);
                            }
                        });
                        break;
                    case "qqLogin":
                        // The QQ lookup also needs appid from the same data map; replies are
                        // handled the same way as the WeChat branch.
                        UserInfoApi.getQQUserInfo(map.get("appid"), map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) mFunction.callbackThirdLogin(data, js_name_type, map, jsName, "登录成功");
                            }

                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) mFunction.callbackThirdLogin(null, js_name_type, map, jsName, msg);
                            }
                        });
                        break;
                    case "weiboLogin":
                        //第三方接口调用
                        UserInfoApi.getWBUserInfo(map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) mFunction.callbackThirdLogin(data, js_name_type, map, jsName, "登录成功");
                            }
                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) mFunction.callbackThirdLogin(null, js_name_type, map, jsName, msg);
                            }
                        });
                        break;
                }
            }
        }
    }
}
