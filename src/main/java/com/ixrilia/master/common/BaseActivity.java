/*
 * Base for the app's activities. onCreate sets context and TAG, then runs the four abstract setup
 * hooks in a fixed order. Permission results go to MPermissionUtils before the framework handles
 * them.
 */
package com.ixrilia.master.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixrilia.master.task.event.Event;
import com.ixrilia.master.task.permission.MPermissionUtils;

public abstract class BaseActivity extends FragmentActivity {
    protected Context context;
    protected String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        TAG = getClass().getSimpleName();
        // The hooks run in this order only, so each subclass step may rely on what the earlier
        // ones set up, such as views existing before listeners are attached.
        setContentView();
        initViews();
        initListeners();
        initData();
    }

    public abstract void setContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initData();

    protected boolean isRegisterEventBus() {
        return false;
    }

    public void receiveStickyEvent(Event event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the answer to PermissionReq, which looks up the pending callback by request code;
        // without this forwarding, listeners given to MPermissionUtils would never be called.
        MPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
