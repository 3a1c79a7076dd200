package com.zennenia.tc.adminui.config;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties that are listed and stored in the order of their keys, so that the configuration
 * files written from them keep a stable, readable order.
 */
public class SortedProperties extends Properties {

    public SortedProperties() {
    }

    public SortedProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * Synchronized on this, like Properties itself, so the copy never sees a half-done put.
     */
    private synchronized TreeMap<Object, Object> sortedCopy() {
        // Keys are ordered by their string form, so non-String keys sort too. Keys with equal
        // string forms collapse into one entry.
        TreeMap<Object, Object> sorted = new TreeMap<>(Comparator.comparing(String::valueOf));
        for (Map.Entry<Object, Object> e : super.entrySet())
            sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    @Override
    public Enumeration<Object> keys() {
        return Collections.enumeration(sortedCopy().keySet());
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // This is a read-only snapshot. Later puts are not reflected, and changes made through it
        // are rejected.
        return Collections.unmodifiableSet(sortedCopy().entrySet());
    }
}
