/*
 * Permission helpers for activities. requestPermissionsResult adapts an OnPermissionListener to
 * PermissionReq and starts the request. onRequestPermissionsResult hands the framework's answer
 * back to PermissionReq. showTipsDialog points the user to the app's settings page.
 */
package com.ixrilia.master.task.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** The bridge's permission requests, asked through PermissionReq. */
public class MPermissionUtils {
    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, final OnPermissionListener listener) {
        // When every permission is already held, the listener is called before this call returns.
        PermissionReq.with(activity).permissions(permissions).result(new PermissionReq.Result() {
            @Override
            public void onGranted() {
                listener.onPermissionGranted();
            }

            @Override
            public void onDenied() {
                listener.onPermissionDenied();
            }
        }).request();
    }

    /**
     * Must be called from the activity's onRequestPermissionsResult, as BaseActivity does, or a
     * pending listener is never called.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionReq.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Tells that a permission is missing and offers the app's settings. */
    public static void showTipsDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，该功能暂时无法使用。请点击\"设置\"-\"权限\"打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action is the system's application-details settings screen, and the
                        // package: uri selects this app, where its permissions can be switched on.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                })
                .show();
    }
}
