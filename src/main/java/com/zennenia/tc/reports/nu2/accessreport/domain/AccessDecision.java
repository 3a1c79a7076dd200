/*
 * Outcomes of an access check; ERROR is the value AccessInfo.error() uses.
 */
package com.zennenia.tc.reports.nu2.accessreport.domain;

public enum AccessDecision {
    DENY,
    PARTIAL,
    ALLOW,
    ERROR
}
