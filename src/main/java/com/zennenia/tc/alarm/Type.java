/*
 * Group or line kinds whose toString returns the Common.getStr text for key AlarmTab.<name>.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;

public enum Type {
	GROUP, LINE;
	
	@Override
	public String toString()
	{
		return Common.getStr("AlarmTab." + name()); //$NON-NLS-1$
	}
}
