/*
 * Lists the kinds of external source that can be synchronized. Each constant creates its own
 * settings panel and may override its display name and its enabled check. parse maps either a
 * constant name or a display name back to a constant.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.param.extdbsyncV2.onec.ConfPanel;

public enum ExtDbType {
	SQL {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new SqlPanel();
		}
	},
	AD {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new AdPanel();
		}

		@Override
		public String getSimpleName() {
			return "Active Directory";
		}

		// AD and LDAP are available only when the MODULE_EXTDBSYNC licence flag is set. All other
		// types are enabled unless they override this check.
		@Override
		public boolean isEnabled() {
			return ModuleManager.get().getBool(LicenceField.MODULE_EXTDBSYNC);
		}
	},
	ONEC {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new OnecPanel();
		}
		
		@Override
		public String getSimpleName() {
			return Common.getStr("DBSyncParamEditTab.Onec.Name");
		}
	},
	ONEC_QUERY {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new ConfPanel();
		}

		@Override
		public String getSimpleName() {
			return Common.getStr("DBSyncParamEditTab.OnecQuery.Name");
		}
	},
	LDAP {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new LdapPanel();
		}

		@Override
		public boolean isEnabled() {
			return ModuleManager.get().getBool(LicenceField.MODULE_EXTDBSYNC);
		}
	},
	SIGUR_SERVER {
		@Override
		public ExtDbSyncTypePanel createPanel() {
			return new SigurServerSyncPanel();
		}

		@Override
		public String getSimpleName() {
			return Common.getStr("DBSyncParamEditTab.SIGUR_SERVER.Name");
		}
		
		@Override
		public boolean isEnabled() {
			// Enabled only when the global MISC_SERVSYNC_ENABLE equals exactly 1.
			return Globals.get().getInt("MISC_SERVSYNC_ENABLE") == 1;
		}
	};

	public abstract ExtDbSyncTypePanel createPanel();

	public boolean isEnabled() {
		return true;
	}
	
	public String getSimpleName() {
		return this.name();
	}

	/**
	 * Checks the types in a fixed order and returns the first whose name or display name equals s.
	 * For example, "AD" and "Active Directory" both give AD. Display names for ONEC, ONEC_QUERY
	 * and SIGUR_SERVER come from localized strings. Null or unmatched input gives null.
	 */
	public static ExtDbType parse(String s) {
		if (s == null) {
			return null;
		}
		if (SQL.name().equals(s) || SQL.getSimpleName().equals(s)) {
			return SQL;
		} else if (AD.name().equals(s) || AD.getSimpleName().equals(s)) {
			return AD;
		} else if (ONEC.name().equals(s) || ONEC.getSimpleName().equals(s)) {
			return ONEC;
		} else if (LDAP.name().equals(s) || LDAP.getSimpleName().equals(s)) {
			return LDAP;
		} else if (ONEC_QUERY.name().equals(s) || ONEC_QUERY.getSimpleName().equals(s)) {
			return ONEC_QUERY;
		} else if (SIGUR_SERVER.name().equals(s) || SIGUR_SERVER.getSimpleName().equals(s)) {
			return SIGUR_SERVER;
		}
		return null;
	}
}
