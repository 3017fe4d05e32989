package com.pelrotia.vantop.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keys and values come out in the map's own order, so an index picked from the values finds its
 * key at the same index.
 */
public class MapUtils {

    public static <K, V> List<K> getMapKeys(Map<K, V> map) {
        return new ArrayList<K>(map.keySet());
    }

    public static <K, V> List<V> getMapValues(Map<K, V> map) {
        return new ArrayList<V>(map.values());
    }
}
