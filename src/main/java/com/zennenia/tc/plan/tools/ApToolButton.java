/*
 * Toolbar button keyed "ap" that starts access-point placement by returning a new cross mark per
 * request.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class ApToolButton extends ToolButton
{
	public ApToolButton()
	{
		super("ap");
		setToolTipText(Common.getStr("PlanTool.Ap.Tooltip"));
	}

	public XorMark createXorMark()
	{
		return new ApToolNormalXorMask();
	}
}
