/*
 * Wraps the static Session parameter store in typed accessors that turn absent values into
 * defaults: empty string for text, 0 for integers (also for unparsable text) and false for
 * booleans. Booleans are written as 1 or 0 and read back as true for any nonzero integer. Apart
 * from the private getValue, the accessors are package-private.
 */
package com.zennenia.tc.filter.config;

import com.zennenia.tc.Session;

import org.jspecify.annotations.Nullable;

public class SessionFilterService {

    private @Nullable String getValue(String key) {
        return Session.getParam(key);
    }

    String getValueNoNull(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    int getValueInt(String key) {
        String value = getValue(key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    boolean getValueBoolean(String key) {
        return getValueInt(key) != 0;
    }

    void setValue(String key, String value) {
        Session.setParam(key, value);
    }

    void setValueInt(String key, int value) {
        Session.setParam(key, value);
    }

    void setValueBoolean(String key, boolean value) {
        Session.setParam(key, value ? 1 : 0);
    }
}
