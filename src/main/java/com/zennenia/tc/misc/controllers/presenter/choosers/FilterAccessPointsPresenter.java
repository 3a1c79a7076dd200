/*
 * Access point filter: the chooser lists the hardware tree from the database holder and returns
 * the picked entries as HwDataItem objects.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.editor.ObjectsChooser;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class FilterAccessPointsPresenter extends BaseFilterWithChooserPresenter<HwDataItem> {

    public FilterAccessPointsPresenter(ChooserFilterPanelView view) {
        super(view);
    }

    private ObjectsChooser createObjectChooser(Collection<Object> selected) {
        return new ObjectsChooser(Common.getStr("ApChooserFrame.DefaultTitle"), Database.getHwDataHolder().getTreeData(), selected);
    }

    /**
     * The current selection is passed through ApMask, via a raw cast, and converted back to a
     * hardware data set to preselect items in the chooser; OK returns the picks, any other close
     * action returns null.
     */
    @Override
    protected @Nullable Set<HwDataItem> getChooserResult() {
        var selected = new ApMask((Collection) setItems);
        ObjectsChooser chooser = createObjectChooser(selected.toHwDataSet());
        chooser.setVisible(true);
        if (chooser.getCloseAction() == ObjectsChooser.CloseAction.OK) {
            return chooser.getSelectedObjects().stream().map(obj -> ((HwDataItem) obj)).collect(Collectors.toSet());
        }
        return null;
    }
}
