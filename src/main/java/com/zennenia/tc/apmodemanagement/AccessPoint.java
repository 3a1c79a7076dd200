/*
 * A mutable row for one access point: the id is fixed, while names, mode and method can change.
 * The presenter diffs selections by this id.
 */
package com.zennenia.tc.apmodemanagement;

import lombok.Getter;
import lombok.Setter;

class AccessPoint {

	/**
	 * The only final field; the presenter matches points to dialog items by this value.
	 */
	private final int apId;
	@Getter
	private String apName;
	@Getter
	private String apCatalogName;
	@Getter
	@Setter
	private APModeManagement apModeManagement;
	@Getter
	@Setter
	private APModeManagementMethod apModeManagementMethod;
	@Getter
	@Setter
	private boolean canHaveNoneValues;

	public AccessPoint(int apId, String apName, String apCatalogName, APModeManagement apModeManagement, APModeManagementMethod apModeManagementMethod) {
		this.apId = apId;
		this.apName = apName;
		this.apCatalogName = apCatalogName;
		this.apModeManagement = apModeManagement;
		this.apModeManagementMethod = apModeManagementMethod;
		// This constructor always clears the flag, whatever mode and method it is given.
		this.canHaveNoneValues = false;
	}

	public AccessPoint(int apId, String apName, String apCatalogName, boolean canHaveNoneValues) {
		this.apId = apId;
		this.apName = apName;
		this.apCatalogName = apCatalogName;
		// Defaults depend on the flag: true gives NONE and NONE, while false gives NORMAL_UNLOCKED
		// and PIN.
		this.apModeManagement = canHaveNoneValues ? APModeManagement.NONE : APModeManagement.NORMAL_UNLOCKED;
		this.apModeManagementMethod = canHaveNoneValues ? APModeManagementMethod.NONE : APModeManagementMethod.PIN;
		this.canHaveNoneValues = canHaveNoneValues;
	}

	public int getApId() {
		return apId;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public void setApCatalogName(String apCatalogName) {
		this.apCatalogName = apCatalogName;
	}

}
