package com.zennenia.tc.tools;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class GuiHelper {
    /**
     * Minimum and preferred size are both fixed. A dimension that is not fixed gets an unbounded
     * maximum, so a BoxLayout may stretch it along that axis.
     */
    public static void setComponentSize(JComponent component, int width, int height, boolean fixedWidth, boolean fixedHeight){
        Dimension d = new Dimension(width, height);
        component.setMinimumSize(d);
        component.setPreferredSize(d);
        if (fixedWidth && fixedHeight)
            component.setMaximumSize(d);
        else
            component.setMaximumSize(new Dimension((fixedWidth)? (width) : Integer.MAX_VALUE,
                    (fixedHeight) ? height : Integer.MAX_VALUE));
    }


    /**
     * Create a box with layout: <code>|JComponent label|GLUE<br/>|JComponent component|--|HelpButton help_button</code>
     */
    public static Box createHorizontalComponentBoxWithDesc(JLabel label, JComponent component, HelpButton descButton){
        // The glue sits between the label and the component, so the component and help button are
        // pushed to the right edge.
        Box result = new Box(BoxLayout.X_AXIS);

        result.add(label);
        result.add(Box.createHorizontalStrut(2));
        result.add(Box.createHorizontalGlue());
        result.add(component);
        result.add(Box.createHorizontalStrut(2));
        result.add(descButton);

        return result;
    }

    /**
     * Create a box with layout: <code>|GLUE|JComponent component</code>
     * @param axis - the line (BoxLayout.X_AXIS or BoxLayout.Y_AXIS)
     * @param glueAfterComponent - place glue after component (true/false)
     * @param strutBeforeComponent - the distance at the beginning of the line
     * @param strutAfterComponent - the distance at the end of the line
     */
    public static Box createGlueBox(int axis, JComponent component,
                                    boolean glueAfterComponent, int strutBeforeComponent, int strutAfterComponent){
        // Any other axis value gives null, so callers must pass X_AXIS or Y_AXIS.
        if (axis != BoxLayout.X_AXIS && axis != BoxLayout.Y_AXIS) {
            return null;
        }

        Box result = new Box(axis);
        boolean isHorizontal = (axis == BoxLayout.X_AXIS);

        //glue
        if (!glueAfterComponent){
            // Glue placed before the component pushes it to the end of the line; glue placed after
            // pushes it to the start.
            result.add(isHorizontal ? Box.createHorizontalGlue(): Box.createVerticalGlue());
        }
        //strut before component
        if (strutBeforeComponent > 0){
            result.add(isHorizontal ? Box.createHorizontalStrut(strutBeforeComponent)
                    : Box.createVerticalStrut(strutBeforeComponent));
        }
        //component
        result.add(component);
        //strut after component
        if (strutAfterComponent > 0){
            result.add(isHorizontal ? Box.createHorizontalStrut(strutAfterComponent)
                    : Box.createVerticalStrut(strutAfterComponent));
        }
        //glue after component
        if (glueAfterComponent){
            result.add(isHorizontal ? Box.createHorizontalGlue(): Box.createVerticalGlue());
        }

        return result;
    }

}
