/*
 * Origin of audit entries, with one constant; toString returns the localized text for key
 * "AuditSource.CLIENT".
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;

public enum AuditSource {
    CLIENT;

    private String getLocalizationKey() {
        return "AuditSource." + name();
    }

    @Override
    public String toString() {
        return Common.getStr(getLocalizationKey());
    }
}
