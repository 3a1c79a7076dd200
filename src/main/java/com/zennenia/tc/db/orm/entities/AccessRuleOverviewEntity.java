package com.zennenia.tc.db.orm.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Node of the access rule tree: a rule (AccessRuleOverview) or a rule catalog
 * (AccessRuleCatalog). global marks rules that come from the global rule set.
 */
@Getter
@Setter
public abstract class AccessRuleOverviewEntity {

	protected int id;
	protected int parentId;
	protected String name;
	protected int powerIdx;
	protected boolean global;

	/**
	 * Lets tree code tell catalogs from rules without a type check. AccessRuleOverview always
	 * returns false.
	 */
	public abstract boolean isCatalog();
}
