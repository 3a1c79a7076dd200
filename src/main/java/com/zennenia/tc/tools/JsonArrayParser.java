package com.zennenia.tc.tools;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Copies the elements of a JSON array into a new collection, converting each with the mapper.
 */
public final class JsonArrayParser {

    private JsonArrayParser() {
    }

    /**
     * Elements keep array order and reach the mapper unconverted, for example as Integer or
     * JSONObject. An empty array yields the factory's empty collection, and an exception from the
     * mapper propagates.
     */
    public static <T, C extends Collection<T>> C parse(JSONArray array, Supplier<C> collectionFactory,
                                                       Function<Object, ? extends T> mapper) throws JSONException {
        C result = collectionFactory.get();
        for (int i = 0; i < array.length(); i++) {
            result.add(mapper.apply(array.get(i)));
        }
        return result;
    }
}
