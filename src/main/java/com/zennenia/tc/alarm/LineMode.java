/*
 * Line modes whose toString returns the Common.getStr text for key AlarmTab.AlarmMode.<name>.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;

public enum LineMode {
	ALARM, TL;
	
	@Override
	public String toString()
	{
		return Common.getStr("AlarmTab.AlarmMode." + name()); //$NON-NLS-1$
	}
}
