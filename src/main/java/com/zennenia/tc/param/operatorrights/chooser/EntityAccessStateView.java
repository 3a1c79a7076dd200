/*
 * Renders an EntityAccessType as an 18-pixel SVG icon on a Swing label, leaving font and text for
 * subclasses or decorators to set.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.JLabel;

/**
 * Operator rights state view. Shows access state of node as an icon.
 */
public class EntityAccessStateView<T>
        implements StateView<T, EntityAccessType> {
    private static final int ICON_SIZE = 18;

    @Override
    public void draw(JLabel label, T object, EntityAccessType state) {
        drawIcon(label, state);
    }

    private void drawIcon(JLabel label, EntityAccessType state) {
        // File name comes from the lower-cased state name, e.g. READ gives entity-access-read.svg;
        // each draw calls Common.createFlatSVGIcon again.
        FlatSVGIcon icon = Common.createFlatSVGIcon(
                "entity-access-" + state.toString().toLowerCase() + ".svg",
                Common.IconType.ORIGINAL
                );
        label.setIcon(icon.derive(ICON_SIZE, ICON_SIZE));
    }
}
