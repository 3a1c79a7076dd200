package com.zennenia.tc.tools.editor;

import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Per-object storage whose entries vanish once the consumer object is no longer strongly held
 * elsewhere.
 */
public class WeakDataHolder {
    private static final WeakDataHolder instance = new WeakDataHolder();
    private final WeakHashMap<Object, HashMap<String, Object>> objects;

    private WeakDataHolder() {
        objects = new WeakHashMap<>();
    }

    // Values are kept per consumer and keyed by the name of the calling method.
    public static synchronized <T> T computeIfAbsent(Object consumer, Supplier<T> supplier) {
        //noinspection unchecked
        return (T) instance.objects.computeIfAbsent(consumer, k -> new HashMap<>()).computeIfAbsent(Thread.currentThread().getStackTrace()[2].getMethodName(), k -> supplier.get());
    }
}
