/* Part of the social login, pay and share stand-in: a login signs in; pay answers unpaid, share not shared. */
package com.xiaheng.sdk.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class XviewApi {
    private final XviewSocialApi mSocialApi;
    private final XviewCallBackApi.CallBackJSData mCallBack;

    public XviewApi(Activity activity, XviewSocialApi socialApi, XviewCallBackApi.CallBackJSData callBack) {
        mSocialApi = socialApi;
        mCallBack = callBack;
    }

    public void loginPayShare(String type, Map<String, String> map, String jsName) {
        Map<String, String> name = new HashMap<>();
        name.put("js_name", jsName);
        name.put("js_name_type", type);
        Map<String, Object> answer = new HashMap<>();
        if (type.equals("weixinLogin") || type.equals("qqLogin") || type.equals("weiboLogin")) {
            answer.put("code", "0");
            answer.put("data", mSocialApi.signIn(type, map));
        } else {
            answer.put("code", "-1");
            answer.put("message", type.toLowerCase().contains("pay") ? "未支付" : "未分享");
        }
        mCallBack.callBackJSData(name, answer);
    }
}
