/*
 * Turns org.json objects into AbsApiData models by reflection. getData makes an instance through
 * the no-argument constructor, stores the source object in its json field, then fills each public
 * field whose name is a key. getDataArray runs getData over every object of an array, in order.
 */
package com.pelrotia.vantop.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds AbsApiData models from org.json objects: each public field takes the value of the key of
 * its name, and the object itself is kept for getJson and nested reads.
 */
public class JsonDataFactory {

    public static <T extends AbsApiData> T getData(Class<T> cls, JSONObject json) throws InstantiationException, IllegalAccessException {
        T data = cls.newInstance();
        data.json = json;
        for (Field field : cls.getFields()) {
            // Static fields, absent keys and JSON null are skipped, so those fields keep whatever
            // value the constructor gave them.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) {
                continue;
            }
            String name = field.getName();
            Class<?> type = field.getType();
            if (type == String.class) {
                // Any JSON value is taken as its text, so the number 5 gives "5" and a nested
                // object gives its JSON source.
                field.set(data, json.opt(name).toString());
            } else if (type == int.class) {
                // optInt coerces: the string "7" gives 7, and text that is not a number gives 0.
                field.setInt(data, json.optInt(name));
            } else if (type == long.class) {
                field.setLong(data, json.optLong(name));
            } else if (type == boolean.class) {
                field.setBoolean(data, json.optBoolean(name));
            } else if (type == double.class) {
                field.setDouble(data, json.optDouble(name));
            }
        }
        return data;
    }

    public static <T extends AbsApiData> List<T> getDataArray(Class<T> cls, JSONArray array) throws JSONException {
        List<T> list = new ArrayList<T>(array.length());
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(getData(cls, array.getJSONObject(i)));
            } catch (InstantiationException | IllegalAccessException e) {
                // Reflection failures become unchecked, so callers only declare JSONException.
                throw new IllegalArgumentException(cls + " can't be built", e);
            }
        }
        return list;
    }
}
