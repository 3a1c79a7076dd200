/*
 * Toolbar button keyed "alm" that starts alarm-line placement by returning a new cross mark
 * whenever one is requested.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class AlarmLineToolButton extends ToolButton
{
	public AlarmLineToolButton()
	{
		super("alm");
		setToolTipText(Common.getStr("PlanTool.AlarmLine.Tooltip"));
	}

	public XorMark createXorMark()
	{
		return new AlarmLineToolNormalXorMask();
	}
}
