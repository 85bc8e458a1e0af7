/*
 * Collects typed values under string keys in one HashMap through chained put calls that return
 * this, and a second put for the same key replaces the first. getReadOnlyData hands ReadOnlyData a
 * new copy of the map, so later puts and removes don't change it, though byte arrays are shared
 * rather than copied.
 */
package com.ellatro.virtualcard;

import java.util.HashMap;
import java.util.Map;

public final class DataSet {

    private Map<String, Object> newData = null;

    public DataSet() {
        newData = new HashMap<String, Object>();
    }

    public DataSet putBoolean(String key, boolean value) {
        newData.put(key, value);
        return this;
    }

    public DataSet putFloat(String key, float value) {
        newData.put(key, value);
        return this;
    }

    public DataSet putInt(String key, int value) {
        newData.put(key, value);
        return this;
    }

    public DataSet putLong(String key, long value) {
        newData.put(key, value);
        return this;
    }

    public DataSet putString(String key, String value) {
        newData.put(key, value);
        return this;
    }

    public DataSet putByteArray(String key, byte[] value) {
        newData.put(key, value);
        return this;
    }

    public DataSet remove(String key) {
        newData.remove(key);
        return this;
    }

    public ReadOnlyData getReadOnlyData() {
        return new ReadOnlyData(new HashMap<String, Object>(newData));
    }
}
