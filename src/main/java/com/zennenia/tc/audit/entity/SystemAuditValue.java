/*
 * Fixed audit values whose toString returns localized text found under "SystemAuditValue." plus
 * the constant name.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;

public enum SystemAuditValue {
    YES, NO, FULL_ACCESS, READ_ACCESS, NO_ACCESS, NOT_SET, SECRET;

    private String getLocalizationKey() {
        return "SystemAuditValue." + name();
    }

    @Override
    public String toString() {
        return Common.getStr(getLocalizationKey());
    }
}
