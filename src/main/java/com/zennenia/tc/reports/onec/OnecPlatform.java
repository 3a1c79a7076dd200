/*
 * Converts platform versions between stored strings "8.1", "8.2" or "8.3" and enum constants,
 * mapping anything else to AUTO, and supplies display text.
 */
package com.zennenia.tc.reports.onec;

import com.zennenia.tc.Common;

public enum OnecPlatform {
    AUTO,
    V8_1,
    V8_2,
    V8_3;

    public static OnecPlatform getByDbField(String s) {
        if ("8.1".equals(s))
            return V8_1;
        else if ("8.2".equals(s))
            return V8_2;
        else if ("8.3".equals(s))
            return V8_3;

        // Null, unknown or "AUTO" input ends here, so AUTO survives a round trip through
        // toDbField.
        return AUTO;
    }

    public String toDbField() {
        if (this == V8_1)
            return "8.1";
        if (this == V8_2)
            return "8.2";
        if (this == V8_3)
            return "8.3";

        return "AUTO";
    }

    @Override
    public String toString() {
        // Display text is looked up by key, e.g. "OnecPlatform.V8_3".
        return Common.getStr("OnecPlatform." + name());
    }
}
