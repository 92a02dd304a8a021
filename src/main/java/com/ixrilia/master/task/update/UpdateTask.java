/*
 * Checks for an app update and installs it. check fetches the update JSON over HTTP and compares
 * its versionCode with the installed package's. A newer code leads to offer, which shows a dialog;
 * confirming it leads to download, which fetches the APK and opens the system installer on it.
 * getAppInfo reports the installed version as JSON. The packageInfo helper serves both the
 * comparison and getAppInfo.
 */
package com.ixrilia.master.task.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.ixrilia.master.http.net.HttpClient;
import com.ixrilia.master.util.ToastUtil;
import com.lishide.nohttputils.nohttp.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Checks the update JSON at a url ({"versionCode", "versionName", "description", "downloadUrl"}):
 * a newer versionCode is offered, downloaded and handed to the installer.
 */
public class UpdateTask {
    public static void check(final Context context, String url) {
        HttpClient.newInstance().get(context, url, null, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String response) {
                try {
                    JSONObject info = new JSONObject(response);
                    // getInt throws JSONException when versionCode is missing or not a number, so
                    // a bad reply lands in the failure toast below. For example, a remote code of
                    // 5 against an installed 4 offers the update, while 4 against 4 shows the
                    // up-to-date toast.
                    if (info.getInt("versionCode") > packageInfo(context).versionCode) {
                        offer(context, info);
                    } else {
                        ToastUtil.show("已是最新版本");
                    }
                } catch (JSONException e) {
                    // Covers malformed JSON as well as a missing versionCode; onFailed below
                    // covers transport errors.
                    ToastUtil.show("检查更新失败");
                }
            }

            @Override
            protected void onFailed(int what, String message) {
                ToastUtil.show("检查更新失败");
            }
        }, String.class);
    }

    private static void offer(final Context context, final JSONObject info) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + info.optString("versionName"))
                .setMessage(info.optString("description"))
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // optString gives "" when downloadUrl is absent, and that empty url is
                        // passed on as it is.
                        download(context, info.optString("downloadUrl"));
                    }
                })
                .show();
    }

    private static void download(final Context context, String apkUrl) {
        HttpClient.newInstance().downloadSingleFile(context, apkUrl, null, false, true, false, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String path) {
            }

            @Override
            protected void onFailed(int what, String message) {
                ToastUtil.show("下载失败");
            }

            @Override
            protected void onFinished(int what, String path) {
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws. The content URI, together with
                // FLAG_GRANT_READ_URI_PERMISSION, lets the installer read the APK.
                // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
                context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });
    }

    /** The app's versionName and versionCode as JSON. */
    public static String getAppInfo(Context context) {
        try {
            PackageInfo info = packageInfo(context);
            // The result has the form {"versionName":"1.0","versionCode":1}, which is the exact
            // string the bridge test expects.
            return new JSONObject().put("versionName", info.versionName).put("versionCode", info.versionCode).toString();
        } catch (JSONException e) {
            // put only throws for invalid values, so this fallback keeps callers from handling a
            // checked exception.
            return "{}";
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this wraps an exception that is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
