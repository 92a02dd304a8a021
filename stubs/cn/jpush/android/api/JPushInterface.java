/*
 * Stand-in for the push service client (cn.jpush.android.api), which can't be had here: it keeps
 * the device's alias on the device instead of registering it with the push server.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static android.content.SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("push_client", Context.MODE_PRIVATE);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
    }
}
