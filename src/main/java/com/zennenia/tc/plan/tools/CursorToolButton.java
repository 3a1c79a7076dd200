/*
 * Toolbar button keyed "cursor" whose marks do selection and dragging, not object creation; each
 * request returns a new cursor mark.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class CursorToolButton extends ToolButton
{
    public CursorToolButton() {
        super("cursor");
        setToolTipText(Common.getStr("PlanTool.Cursor.Tooltip"));
    }

	/**
	 * Создать метку для рисования 
	 */
	@Override
	public XorMark createXorMark()
	{
		return new CursorToolNormalXorMark();
	}
}
