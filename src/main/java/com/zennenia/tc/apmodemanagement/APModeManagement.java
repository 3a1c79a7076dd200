/*
 * Four access-point mode-management options whose display text is the string resource keyed by the
 * constant name; values(false) returns the three options other than NONE, in declaration order.
 */
package com.zennenia.tc.apmodemanagement;

import com.zennenia.tc.Common;

public enum APModeManagement
{
	NONE,
	NORMAL_UNLOCKED,
	NORMAL_LOCKED,
	UNLOCKED_LOCKED
	;

	@Override
	public String toString() {
		return Common.getStr("APModeManagement." + name());
	}
	
	public static APModeManagement[] values(boolean hasNone)
	{
		return hasNone?
				new APModeManagement[] { NONE, NORMAL_UNLOCKED, NORMAL_LOCKED, UNLOCKED_LOCKED }:
				new APModeManagement[] { NORMAL_UNLOCKED, NORMAL_LOCKED, UNLOCKED_LOCKED };
	}
}
