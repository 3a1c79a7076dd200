package com.zennenia.tc.db.orm.provider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Filter over the JSON form of provider objects, sent to the server with a read and applied
 * locally to pushed events. A null filter accepts everything. A filter is either a comparison
 * {"fieldName":F,"type":"EQ","value":V} or a group {"type":"AND"|"OR","filters":[...]}.
 */
public class JsonFilter {

    private final JSONObject filter;

    public JsonFilter(JSONObject filter) {
        this.filter = filter;
    }

    /**
     * The filter as sent to the server; null when it accepts everything.
     */
    public JSONObject toJson() {
        return filter;
    }

    public boolean accept(JSONObject object) {
        return filter == null || matches(filter, object);
    }

    private static boolean matches(JSONObject filter, JSONObject object) {
        String type = filter.getString("type");
        switch (type) {
            case "AND":
            case "OR": {
                JSONArray filters = filter.getJSONArray("filters");
                boolean and = type.equals("AND");
                for (int i = 0; i < filters.length(); i++) {
                    // Short-circuits: AND returns false at the first failing child, OR returns
                    // true at the first passing one.
                    if (matches(filters.getJSONObject(i), object) != and) {
                        return !and;
                    }
                }
                // With an empty filter list, AND gives true and OR gives false.
                return and;
            }
            case "EQ": {
                String fieldName = filter.getString("fieldName");
                // A missing field never matches, whatever the expected value.
                if (!object.has(fieldName)) {
                    return false;
                }
                Object value = object.get(fieldName);
                Object expected = filter.get("value");
                if (value instanceof Number && expected instanceof Number) {
                    // Two numbers compare by double value, so 5 matches 5.0.
                    return ((Number) value).doubleValue() == ((Number) expected).doubleValue();
                }
                // Otherwise both sides compare as strings, so the number 5 matches the string "5".
                return Objects.equals(String.valueOf(value), String.valueOf(expected));
            }
            default:
                // A filter of any other type is an error rather than a silent match or miss.
                throw new IllegalArgumentException("Unknown filter type: " + type);
        }
    }
}
