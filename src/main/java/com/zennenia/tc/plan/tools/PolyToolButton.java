/*
 * Toolbar button keyed "poly" with a tooltip from resources; each request returns a new
 * PolyToolNormalXorMask.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class PolyToolButton extends ToolButton
{
	public PolyToolButton()
	{
		super("poly");
		setToolTipText(Common.getStr("PlanTool.Poly.Tooltip"));
	}

	public XorMark createXorMark()
	{
		return new PolyToolNormalXorMask();
	}
}
