/*
 * Base for 32-by-32 toggle buttons that cannot take keyboard focus; each subclass supplies the XOR
 * mark object its tool uses.
 */
package com.zennenia.tc.plan.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.plan.xormark.XorMark;

import java.awt.Dimension;

import javax.swing.JToggleButton;

public abstract class ToolButton extends JToggleButton {
    
    public ToolButton() {
        setSize(32, 32);
        setPreferredSize(new Dimension(32, 32));
        setFocusable(false);
    }

    /**
     * The icon is the image "plan-tools-NAME.gif".
     */
    public ToolButton(String name) {
        // Runs the size and focus setup first, then adds the named icon.
        this();
        setIcon(Common.createImageIcon("plan-tools-" + name + ".gif"));
    }

    public abstract XorMark createXorMark();
}
