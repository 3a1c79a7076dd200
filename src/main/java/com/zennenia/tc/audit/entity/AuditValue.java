/*
 * A logged string, plus a flag that decides whether it is displayed wrapped in double quotes.
 */
package com.zennenia.tc.audit.entity;

public record AuditValue(String value, boolean quoted) {
    public String getValueWithQuotes() {
        if (quoted)
            return "\"" + value + "\"";
        else return value;
    }
}
