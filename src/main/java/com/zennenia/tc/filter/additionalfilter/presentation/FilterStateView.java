/*
 * Draws a FilterState onto a JLabel as an 18-by-18 icon, using only the state and ignoring the
 * object argument; drawing must happen on the AWT thread.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.JLabel;

final class FilterStateView<T> implements StateView<T, FilterState> {

    private static final int ICON_SIZE = 18;

    @Override
    public void draw(JLabel label, T object, FilterState state) {
        ThreadAssertions.requireAWTThread();
        drawIcon(label, state);
    }

    private void drawIcon(JLabel label, FilterState state) {
        // The file name comes from the lower-cased enum name; for example, FULL gives
        // entity-access-full.svg and NO gives entity-access-no.svg.
        FlatSVGIcon icon = Common.createFlatSVGIcon(
                "entity-access-" + state.toString().toLowerCase() + ".svg", Common.IconType.ORIGINAL);

        label.setIcon(icon.derive(ICON_SIZE, ICON_SIZE));
    }
}
