/* Part of the social login, pay and share stand-in (com.xiaheng.sdk.api): how answers reach the app. */
package com.xiaheng.sdk.api;

import java.util.Map;

public class XviewCallBackApi {
    public interface CallBackJSData {
        /** JsName holds "js_name" and "js_name_type"; JsData the answer, with "data" after a login. */
        void callBackJSData(Map<String, String> jsNames, Map<String, Object> jsData);
    }
}
