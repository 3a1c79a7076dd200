/*
 * Toolbar button keyed "image" that starts image placement by returning a new cross mark for each
 * request.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class ImageToolButton extends ToolButton
{
	public ImageToolButton()
	{
		super("image");
		setToolTipText(Common.getStr("PlanTool.Image.Tooltip"));
	}

	public XorMark createXorMark()
	{
		return new ImageToolNormalXorMask();
	}
}
