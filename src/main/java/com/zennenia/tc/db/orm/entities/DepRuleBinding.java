package com.zennenia.tc.db.orm.entities;

/**
 * This record is used to describe binding between departments and rules.
 */
public record DepRuleBinding(int depId, int ruleId) {
}
