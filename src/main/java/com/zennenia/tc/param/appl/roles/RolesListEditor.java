/*
 * List editor for roles that supplies RoleEditor as the detail form and RolesListButtons as the
 * add and delete buttons. Before handing Apply to the base class, it checks the edited name the
 * same way creation does. The name must be non-blank, must not start with '$', and must not be
 * used by another role in the list.
 */
package com.zennenia.tc.param.appl.roles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.guestappl.GuestApplDataHolder.Role;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.JList;

public class RolesListEditor extends SwingListEntityEditor<Role> {
    @Override
    protected SwingPanelDataEditor<Role> getEditor() {
        return new RoleEditor();
    }

    @Override
    protected SwingDataListEditorButtons<Role> getListButtons(JList<Role> list) {
        return new RolesListButtons(list);
    }

    @Override
    public void onApplyClicked() {
        // With no role selected there is nothing to apply.
        if (selectedItem == null) return;
        try {
            String name = editor.getData().name;
            if (name.trim().isEmpty()) {
                Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.EmptyName"));
                return;
            }
            if (name.charAt(0) == '$') {
                Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.NameStartWithDollar"));
                return;
            }
            if (!isUniqueName(name)) {
                Common.error(MainWindow.get(), Common.getStr("ApplEditTab.Role.NotUniqueName"));
                return;
            }
        } catch (IncompleteEntityException e) {
            e.showErrors();
            return;
        }
        super.onApplyClicked();
    }


    private boolean isUniqueName(String name) throws IncompleteEntityException {
        String oldName = selectedItem.name;
        // Keeping the selected role's own name is allowed. Otherwise any match in the list rejects
        // the name, for example renaming A to an existing B.
        if (name.equals(oldName)) return true;
        for (int i = 0; i < listModel.getSize(); i++) {
            if (name.equals(listModel.get(i).name)) return false;
        }
        return true;
    }
}
