/*
 * An access rule entry that reports itself as a catalog through isCatalog and shows only its name
 * as text.
 */
package com.zennenia.tc.db.orm.entities;

public class AccessRuleCatalog extends AccessRuleOverviewEntity {

	public AccessRuleCatalog() { }
	public AccessRuleCatalog(String name) { this.name = name; }
	public AccessRuleCatalog(int id, int parentId, String name, int powerIdx) {
		this.setId(id);
		this.setParentId(parentId);
		this.setName(name);
		this.setPowerIdx(powerIdx);
	}

	@Override public boolean isCatalog() { return true; }

	@Override public String toString() { return name; }

	/**
	 * Equal only to another AccessRuleCatalog with the same id, parent id, name and power index;
	 * the argument's name must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof AccessRuleCatalog catalog) {
			return catalog.getId() == this.getId()
					&& catalog.getParentId() == this.getParentId()
					&& catalog.getName().equals(this.getName())
					&& catalog.getPowerIdx() == this.getPowerIdx();
		} else return false;
	}

}
