/*
 * Toggle button for the text tool: its icon and tooltip come from shared resources, and each
 * createXorMark call returns a new TextToolNormalXorMask.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

public class TextToolButton extends ToolButton {

    public TextToolButton() {
        setIcon(Common.createImageIcon("plan-tools-text.gif"));
        setToolTipText(Common.getStr("PlanTool.Text.Tooltip"));
    }

    @Override
    public XorMark createXorMark() {
        return new TextToolNormalXorMask();
    }
    
    
}
