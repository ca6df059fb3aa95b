/*
 * Null-tolerant readers for org.json objects: each returns the given default when the object is
 * null, the key is missing, or conversion fails; a failure prints its stack trace.
 */
package com.privaza.gp.june.all.util;

import org.json.JSONObject;

public class JsonUtil {

    public static String getString(JSONObject jo, String name, String defaultValue) {
        String value = defaultValue;
        try {
            if (jo != null && jo.has(name)) {
                Object object = jo.get(name);
                // JSON null yields the default instead of the text "null"; numbers and booleans
                // come back as their toString text.
                if (object != null && object != JSONObject.NULL) {
                    value = object.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int getInt(JSONObject jo, String name, int defaultValue) {
        int value = defaultValue;
        try {
            if (jo != null && jo.has(name)) {
                // Uses org.json coercion: "5" and 5.9 both give 5; a non-numeric value throws and
                // leaves the default.
                value = jo.getInt(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static int getIntParsed(JSONObject jo, String name, int defaultValue) {
        int value = defaultValue;
        try {
            if (jo != null && jo.has(name)) {
                Object object = jo.get(name);
                if (object != null) {
                    // Parses the text strictly: "5" gives 5, but 5.0 (text "5.0") and JSON null
                    // (text "null") fail and return the default.
                    value = Integer.parseInt(object.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static float getFloat(JSONObject jo, String name, float defaultValue) {
        float value = defaultValue;
        try {
            if (jo != null && jo.has(name)) {
                Object object = jo.get(name);
                if (object != null) {
                    // Parses the value's text, so numbers and numeric strings such as "1.5" both
                    // work; anything else returns the default.
                    value = Float.parseFloat(object.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
