/*
 * Stand-in for the social login, pay and share SDK (com.xiaheng.sdk.api), a sign-in and billing
 * service that can't be had here. Each provider signs in one local account kept on this device.
 */
package com.xiaheng.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XviewSocialApi {
    private static XviewSocialApi sInstance;
    private final SharedPreferences mAccounts;

    private XviewSocialApi(Context context) {
        mAccounts = context.getApplicationContext().getSharedPreferences("social_accounts", Context.MODE_PRIVATE);
    }

    public static synchronized XviewSocialApi get(Context context) {
        if (sInstance == null) {
            sInstance = new XviewSocialApi(context);
        }
        return sInstance;
    }

    static synchronized XviewSocialApi instance() {
        return sInstance;
    }

    /** The stand-in opens no provider screens, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Signs in the provider's local account, made on first use with the page's nickname, if any. */
    Map<String, String> signIn(String type, Map<String, String> request) {
        if (!mAccounts.contains(type + ".openid")) {
            String openid = UUID.randomUUID().toString().replace("-", "");
            String nickname = request.containsKey("nickname") ? request.get("nickname") : type + "_" + openid.substring(0, 6);
            mAccounts.edit().putString(type + ".openid", openid)
                    .putString(type + ".nickname", nickname)
                    .putString(type + ".avatar", request.containsKey("avatar") ? request.get("avatar") : "")
                    .apply();
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mAccounts.edit().putString(type + ".token", token).apply();
        Map<String, String> data = new HashMap<>();
        data.put("openid", mAccounts.getString(type + ".openid", ""));
        data.put("access_token", token);
        if (type.equals("qqLogin")) {
            data.put("appid", "local");
        }
        return data;
    }

    /** The account's nickname and avatar when openid and token match its last sign-in, else null. */
    String[] account(String type, String openid, String token) {
        if (openid == null || token == null || !openid.equals(mAccounts.getString(type + ".openid", null))
                || !token.equals(mAccounts.getString(type + ".token", null))) {
            return null;
        }
        return new String[]{mAccounts.getString(type + ".nickname", ""), mAccounts.getString(type + ".avatar", "")};
    }
}
