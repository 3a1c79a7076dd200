/*
 * Callback through which a rule tree reports its current selection of rules and catalogs.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.db.orm.entities.AccessRuleOverviewEntity;

import java.util.ArrayList;

public interface RuleSelectionListener {
    void selectionChanged(ArrayList<AccessRuleOverviewEntity> xSelections);
}
