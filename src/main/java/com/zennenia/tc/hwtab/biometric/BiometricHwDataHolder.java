/*
 * Holds a biometric device's settings as a string map keyed by parameter name, with equality and
 * hashing over the whole map.
 */
package com.zennenia.tc.hwtab.biometric;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class BiometricHwDataHolder {

    /**
     * ConcurrentHashMap rejects null keys and values, so putParam throws NullPointerException on
     * either.
     */
    private final Map<String, String> params = new ConcurrentHashMap<>();

    public void putParam(String paramName, String paramValue) {
        params.put(paramName, paramValue);
    }

    public String getValue(String paramName) {
        // Returns null for a name that was never put.
        return params.get(paramName);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        BiometricHwDataHolder that = (BiometricHwDataHolder) object;
        return params.equals(that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(params);
    }

    @Override
    public String toString() {
        return "BiometricHwDataHolder{" +
            "params=" + params +
            '}';
    }
}
