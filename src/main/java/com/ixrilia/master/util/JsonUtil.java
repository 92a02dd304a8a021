/*
 * Converts between JSON text and Java objects through one shared Gson instance. Gson is
 * thread-safe, so sharing it is fine. json2Map flattens an org.json object into string values
 * instead.
 */
package com.ixrilia.master.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T json2Bean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String parseObj2Json(Object object) {
        return GSON.toJson(object);
    }

    public static String list2Json(List<?> list) {
        return GSON.toJson(list);
    }

    public static String parseMap2Json(Map<?, ?> map) {
        return GSON.toJson(map);
    }

    public static Map<String, Object> parseJson2Map(String json) {
        // The TypeToken keeps the generic type. Gson reads numbers held as Object as Double, so
        // {"a":1} gives 1.0.
        return GSON.fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    /** Each value as its string; no object gives an empty map. */
    public static Map<String, String> json2Map(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns numbers, booleans and nested objects into their text.
                map.put(key, object.optString(key));
            }
        }
        return map;
    }
}
