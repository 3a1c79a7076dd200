/*
 * Kinds of UI element that form audit points; toLocalizedString looks up "AuditPointType." plus
 * the constant name.
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;

public enum AuditPointType {
    TAB,
    SUB_TAB,
    MODAL,
    BUTTON;

    private String getLocalizationKey() {
        return "AuditPointType." + name();
    }

    public String toLocalizedString() {
        return Common.getStr(getLocalizationKey());
    }
}
