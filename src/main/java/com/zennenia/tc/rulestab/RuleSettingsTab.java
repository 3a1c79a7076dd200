/*
 * Lists the rule settings tabs; each constant pairs a localized title from Common.getStr with an
 * explicit position index running from 0 to 3.
 */
package com.zennenia.tc.rulestab;

import com.zennenia.tc.Common;

import lombok.Getter;

enum RuleSettingsTab {

    MAIN(Common.getStr("RulesTab.Edit.mainTab"), 0),
    DAYS(Common.getStr("RulesTab.Edit.daysTab"), 1),
    SPEC(Common.getStr("RulesTab.Edit.specTab"), 2),
    COND(Common.getStr("RulesTab.Edit.\u0441ondTab"), 3);

    @Getter private final String name;
    @Getter private final int orderIndex;

    private RuleSettingsTab(String name, int orderIndex) {
        this.name = name;
        this.orderIndex = orderIndex;
    }
}
