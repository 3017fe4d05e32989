package com.pelrotia.vantop.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the models that JsonDataFactory fills from a JSONObject. The object is kept, and a
 * nested model of class C is read from the key named C's simple name in lower case (NewUser under
 * "newuser", a list of ImageInfo under "imageinfo").
 */
public abstract class AbsApiData {

    JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    /**
     * The nested object of the given class, or null when the key is missing.
     */
    public <T extends AbsApiData> T getData(Class<T> cls) throws InstantiationException, IllegalAccessException {
        JSONObject nested = json.optJSONObject(key(cls));
        return nested == null ? null : JsonDataFactory.getData(cls, nested);
    }

    /**
     * The nested list of the given class, empty when the key is missing.
     */
    public <T extends AbsApiData> List<T> getArrayData(Class<T> cls) {
        JSONArray array = json.optJSONArray(key(cls));
        if (array == null) {
            return new ArrayList<T>();
        }
        try {
            return JsonDataFactory.getDataArray(cls, array);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String key(Class<?> cls) {
        return cls.getSimpleName().toLowerCase(Locale.US);
    }
}
