/*
 * Renders an entity and its floor catalog access state into a JLabel: the text is the entity's
 * toString, and the icon is an 18-pixel SVG chosen by state, entity-access-full.svg for FULL or
 * entity-access-no.svg for NO.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.JLabel;

public class FloorAccessStateView<T> implements StateView<T, MonFloorCatalogAccess>
{
    private static final int ICON_SIZE = 18;

    @Override
    public void draw(JLabel label, T object, MonFloorCatalogAccess state)
    {
        drawIcon(label, state);
        drawEntity(label, object);
    }

    private void drawEntity(JLabel label, T entity)
    {
        label.setText(entity.toString());
    }

    private void drawIcon(JLabel label, MonFloorCatalogAccess state)
    {
        FlatSVGIcon icon = Common.createFlatSVGIcon("entity-access-" + state.toString().toLowerCase() + ".svg", Common.IconType.ORIGINAL);
        label.setIcon(icon.derive(ICON_SIZE, ICON_SIZE));
    }
}
