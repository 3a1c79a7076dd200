/*
 * Pairs a condition kind (never, always or custom) with a custom condition.
 */
package com.zennenia.tc.tools.rulecondition;

import com.zennenia.tc.tools.customcondition.entity.CustomCondition;

public record CustomRuleCondition(CustomRuleCondition.Type type, CustomCondition customCondition)
{
    public enum Type
    {
        NEVER,
        ALWAYS,
        CUSTOM
    }
}
