/*
 * Line types, including NOT_SET, whose toString returns the Common.getStr text for key
 * AlarmTab.AlarmType.<name>.
 */
package com.zennenia.tc.alarm;

import com.zennenia.tc.Common;

public enum LineType {
	NOT_SET, ER300, BOLID, RUBEZH;
	
	@Override
	public String toString()
	{
		return Common.getStr("AlarmTab.AlarmType." + name()); //$NON-NLS-1$
	}
}
