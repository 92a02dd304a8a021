/*
 * A builder for one runtime permission request. with, permissions and result set it up, and
 * request either reports granted at once or asks for the missing permissions under a fresh request
 * code. The callback waits in a static map keyed by that code. onRequestPermissionsResult, which
 * the host activity must forward, takes it out and reports granted only if every answer was
 * granted.
 */
package com.ixrilia.master.task.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** Asks for runtime permissions; the result comes back through the activity's onRequestPermissionsResult. */
public class PermissionReq {
    /**
     * Pending callbacks by request code, shared by all instances; each access is synchronized on
     * the map itself.
     */
    private static final SparseArray<Result> sResults = new SparseArray<>();
    /**
     * Codes start at 1000 and grow by one per request that reaches the framework.
     */
    private static int sNextCode = 1000;

    private final Activity mActivity;
    private String[] mPermissions = new String[0];
    private Result mResult;

    public interface Result {
        void onGranted();

        void onDenied();
    }

    private PermissionReq(Activity activity) {
        mActivity = activity;
    }

    public static PermissionReq with(Activity activity) {
        return new PermissionReq(activity);
    }

    public PermissionReq permissions(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public PermissionReq result(Result result) {
        mResult = result;
        return this;
    }

    /** Granted at once when every permission is already held, else asked. */
    public void request() {
        List<String> missing = new ArrayList<>();
        // Below Android M nothing is checked, so nothing counts as missing and the result is
        // granted at once; an empty permission list ends the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : mPermissions) {
                if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (mResult != null) mResult.onGranted();
            return;
        }
        int code;
        synchronized (sResults) {
            code = sNextCode++;
            // A null mResult is stored too, and its answer is later dropped.
            sResults.put(code, mResult);
        }
        mActivity.requestPermissions(missing.toArray(new String[0]), code);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Result result;
        synchronized (sResults) {
            result = sResults.get(requestCode);
            // Removed so a repeated or late answer with the same code finds nothing.
            sResults.remove(requestCode);
        }
        if (result == null) {
            return;
        }
        // An empty grantResults, as from an interrupted request, counts as denied; {GRANTED,
        // DENIED} also denies, because one refusal clears the flag.
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            granted &= grant == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            result.onGranted();
        } else {
            result.onDenied();
        }
    }
}
