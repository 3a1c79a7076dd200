/*
 * Draws hardware items in the access chooser: icon and bold or plain font come from the parent
 * classes, and non-catalog items are also painted in the error color when their state data is
 * missing or they are offline.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.param.operatorrights.bindings.EntityAccessType;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.util.function.Predicate;

import javax.swing.JLabel;

/**
 * State view to display hardware objects. Marks offline items with the error color.
 */
public final class HwDataItemAccessStateView extends AbstractCatalogStateView<HwDataItem> {
    private static final Color OFFLINE_COLOR = ColorHandler.ForegroundColor.ERROR.getColor();

    /**
     * Groups and the root count as catalogs, so they are drawn bold and never color-checked.
     */
    private static final Predicate<HwDataItem> isCatalog
            = ap -> ap.isGroup() || ap.isRoot();

    public HwDataItemAccessStateView() {
        super(isCatalog);
    }

    @Override
    public void draw(JLabel label, HwDataItem object, EntityAccessType state) {
        super.draw(label, object, state);

        // Skip catalogs
        if (isCatalog.test(object)) {
            return;
        }

        // Check device state
        TurnStateData apState = TurnStateData.get();
        // Missing data is treated like offline, so an item with no state yet also shows in error
        // color.
        if (!apState.isDataAvailable(object.getId()) || !apState.isApOnline(object.getId())) {
            label.setForeground(OFFLINE_COLOR);
        }
    }
}
