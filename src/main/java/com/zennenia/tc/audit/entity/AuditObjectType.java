/*
 * Lists the kinds of object an audit entry can describe. toString returns localized text from key
 * "AuditObjectType." plus the constant name, for example "AuditObjectType.BADGE".
 */
package com.zennenia.tc.audit.entity;

import com.zennenia.tc.Common;

public enum AuditObjectType {
    EMP,
    OPERATOR,
    DEP,
    AP,
    AP_FOLDER,
    RULE,
    RULE_FOLDER,
    ZONE,
    PAY_ACCOUNT,
    BADGE,
    STORAGE,
    STORAGE_OBJECT,
    STORAGE_LIST,
    DTLS_PROFILE,
    OSDP_PROFILE,
    INDICATION,
    SPEC_RULES,
    ROLE,
    DEV,
    CONF,
    POSITION,
    OD,
    ALARM_ZONE_FOLDER,
    MONITORING_VIEW,
    PLAN_FOLDER,
    REPORT;

    private String getLocalizationKey() {
        return "AuditObjectType." + name();
    }

    /**
     * Because toString is localized, string concatenation shows display text; use name() when a
     * stable identifier is needed.
     */
    @Override
    public String toString() {
        return Common.getStr(getLocalizationKey());
    }
}
