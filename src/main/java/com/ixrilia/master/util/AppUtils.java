/*
 * checkApkExist returns true when the package manager knows packageName, and false when it throws
 * NameNotFoundException.
 */
package com.ixrilia.master.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    public static boolean checkApkExist(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
