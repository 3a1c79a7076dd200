/*
 * Presents the model's active templates to a JList by index, reading size and rows live from
 * RolesModel.
 */
package com.zennenia.tc.param.operatorrights.ui.active;

import com.zennenia.tc.param.operatorrights.RoleItem;
import com.zennenia.tc.param.operatorrights.model.RolesModel;

import javax.swing.AbstractListModel;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class TemplateRolesListModel extends AbstractListModel<RoleItem> {

    private final RolesModel model;

    @Override
    public int getSize() {
        return model.getActiveTemplatesSize();
    }

    @Override
    public RoleItem getElementAt(int index) {
        return model.getActiveTemplateByIndex(index);
    }

    /**
     * Reports the whole range as changed rather than exact inserts or removals.
     */
    public void fireGlobalUpdate() {
        fireContentsChanged(this, 0, getSize() - 1);
    }

}
