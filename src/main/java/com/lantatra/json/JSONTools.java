/*
 * Turns org.json trees into plain Java collections: jsonToMap and jsonToList recurse through
 * toJava, which unwraps each nested value.
 */
package com.lantatra.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONTools {
    /**
     * The object as a map: nested objects become maps, arrays lists, and JSON null null.
     */
    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Example: {"a":[1,{"b":null}]} gives a map whose a is a list holding 1 and a map with
            // b mapped to null.
            map.put(key, toJava(object.get(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        }
        // JSONObject.NULL is a sentinel object, so it becomes Java null; strings, numbers and
        // booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
