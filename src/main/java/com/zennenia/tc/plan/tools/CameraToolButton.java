/*
 * Toolbar button keyed "camera" that starts camera placement by returning a new cross mark on each
 * request.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class CameraToolButton extends ToolButton
{
	public CameraToolButton()
	{
		super("camera");
		setToolTipText(Common.getStr("PlanTool.Cam.Tooltip"));
	}

	public XorMark createXorMark()
	{
		return new CamToolNormalXorMask();
	}
}
