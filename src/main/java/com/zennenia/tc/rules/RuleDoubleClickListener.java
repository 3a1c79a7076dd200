/*
 * Callback fired when a rule is double-clicked, receiving that rule's overview.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.db.orm.entities.AccessRuleOverview;

public interface RuleDoubleClickListener {

  public void onRuleDoubleClicked(AccessRuleOverview xOverview);
  
}
