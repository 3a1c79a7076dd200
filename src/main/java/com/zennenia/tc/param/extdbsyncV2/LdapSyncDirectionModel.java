/*
 * Base for per-direction models; it fixes the sync direction at construction and only exposes it
 * for reading.
 */
package com.zennenia.tc.param.extdbsyncV2;

public abstract class LdapSyncDirectionModel {
	private final LdapSyncParam.LdapSyncDirection syncDirection;

	public LdapSyncDirectionModel(LdapSyncParam.LdapSyncDirection direction) {
		syncDirection = direction;
	}

	public final LdapSyncParam.LdapSyncDirection getSyncDirection() {
		return syncDirection;
	}
}
