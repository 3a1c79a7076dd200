package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.Common;

/**
 * Column kinds a query result can map to; display names are looked up by constant name.
 */
public enum ColumnParamType {
	ID, DEPARTMENT, NAME, DESCRIPTION, POSITION, TABID, KEY_W26, KEY_DEC, KEY_HEX,
	CODEKEY_DESC, EXPTIME, PHOTO, PHOTO_BASE64, PHOTO_VERSION, SIDEPARAM, DB_VERSION,
	MAINRULE, RULES, BADGEA, BADGEB, EMPID, NUMBER, COMMENT, STARTDATE, ENDDATE, TYPE,
	DATE, BEGIN1, END1, BEGIN2, END2, BEGIN3, END3, BEGIN4, END4, SALTO_AUTOKEY, KEY_W34;

	/**
	 * Side parameter index for SIDEPARAM, set on the constant itself by the parameter editor.
	 */
	public int m_iSideParamIdx;

	@Override
	public String toString() {
		// Renaming a constant requires a matching resource key.
		return Common.getStr("DBSyncParamEditTab.SqlQuery.Params." + this.name());
	}
}
