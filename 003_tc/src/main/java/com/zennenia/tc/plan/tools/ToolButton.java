package com.zennenia.tc.plan.tools;

import com.zennenia.tc.plan.xormark.XorMark;

import java.awt.Dimension;

import javax.swing.JToggleButton;

/**
 * Fixed 32 by 32 toggle; ToolPanel sizes itself from this, so changing it here means changing 32
 * there too.
 */
public abstract class ToolButton extends JToggleButton {
    
    public ToolButton() {
        setSize(32, 32);
        setPreferredSize(new Dimension(32, 32));
        // Not focusable, so clicking a tool leaves keyboard focus on the plan.
        setFocusable(false);
    }

    public abstract XorMark createXorMark();
}
