package com.ixsaza.common.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values without throwing. Null input, text that is not a JSON object, a missing key, a
 * null value or a value of the wrong type all give the default. As with org.json's opt methods,
 * getInt accepts numeric strings and getString returns numbers, booleans, objects and arrays as
 * their JSON text.
 */
public class JSONUtils {

    public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        return jsonObject.optInt(key, defaultValue);
    }

    public static int getInt(String jsonData, String key, int defaultValue) {
        return getInt(parse(jsonData), key, defaultValue);
    }

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        return toText(jsonObject.opt(key), defaultValue);
    }

    public static String getString(String jsonData, String key, String defaultValue) {
        return getString(parse(jsonData), key, defaultValue);
    }

    /**
     * Accepts JSON booleans and the strings "true" and "false" (any case).
     */
    public static boolean getBoolean(String jsonData, String key, boolean defaultValue) {
        JSONObject jsonObject = parse(jsonData);
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        return jsonObject.optBoolean(key, defaultValue);
    }

    /**
     * The value must be a JSON array; its elements come back as text (a null element as null).
     */
    public static String[] getStringArray(JSONObject jsonObject, String key, String[] defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        JSONArray array = jsonObject.optJSONArray(key);
        if (array == null) {
            return defaultValue;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = toText(array.opt(i), null);
        }
        return values;
    }

    public static String[] getStringArray(String jsonData, String key, String[] defaultValue) {
        return getStringArray(parse(jsonData), key, defaultValue);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String key, JSONArray defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        JSONArray value = jsonObject.optJSONArray(key);
        return value != null ? value : defaultValue;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key, JSONObject defaultValue) {
        if (jsonObject == null || key == null) {
            return defaultValue;
        }
        JSONObject value = jsonObject.optJSONObject(key);
        return value != null ? value : defaultValue;
    }

    /**
     * The object in the text, or null when the text is null or not a JSON object.
     */
    static JSONObject parse(String jsonData) {
        if (jsonData == null) {
            return null;
        }
        try {
            return new JSONObject(jsonData);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toText(Object value, String defaultValue) {
        if (value == null || value == JSONObject.NULL) {
            return defaultValue;
        }
        return value.toString();
    }
}
