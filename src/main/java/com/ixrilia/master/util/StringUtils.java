package com.ixrilia.master.util;

import android.text.TextUtils;

import org.json.JSONObject;

public class StringUtils {
    /** True when any of the keys is missing or empty. */
    public static boolean isEmptyJSONObjectKey(JSONObject object, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(object.optString(key))) {
                return true;
            }
        }
        return false;
    }
}
