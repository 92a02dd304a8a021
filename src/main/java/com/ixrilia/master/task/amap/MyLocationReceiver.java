/*
 * Turns one location broadcast into a JavaScript callback. It reads the Location under
 * KEY_LOCATION_CHANGED and builds a JSON object with latitude and longitude. That object is
 * wrapped by putReturnJsData with code "0" and "success", then passed to AndroidInterface under
 * the JS name given at construction.
 */
package com.ixrilia.master.task.amap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixrilia.master.task.x5webview.AndroidInterface;
import com.ixrilia.master.task.x5webview.WebViewJavaScriptFunction;

import org.json.JSONException;
import org.json.JSONObject;

/** Hears the location fix that TaskHelper.xViewGetLocation asked for and calls the page back with it. */
public class MyLocationReceiver extends BroadcastReceiver {
    /**
     * Shared with TaskHelper, which both registers this receiver for it and sends the fix with it.
     */
    public static final String ACTION = "com.ixrilia.master.LOCATION";
    private final AndroidInterface mAndroidInterface;
    private final String mJsName;

    public MyLocationReceiver(AndroidInterface androidInterface, String jsName) {
        mAndroidInterface = androidInterface;
        mJsName = jsName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // An intent without a fix is ignored and the page gets no callback at all.
        if (location == null) {
            return;
        }
        try {
            JSONObject fix = new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
            // The JS name is fixed per receiver instance, so each caller needs its own receiver to
            // be called back under its own name.
            mAndroidInterface.callBackJsByAndroid(mJsName, WebViewJavaScriptFunction.putReturnJsData("0", fix.toString(), "success"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
