/*
 * A list-and-detail editor for profiles that supplies a new OsdpEncryptProfileEditor and its add
 * and delete buttons. Before an edit is applied, the edited name is checked against the names
 * already in the list.
 */
package com.zennenia.tc.param.osdpencryptprofiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.JList;

public class OsdpEncryptProfilesListEditor extends SwingListEntityEditor<OsdpEncryptProfile> {
    @Override
    protected SwingPanelDataEditor<OsdpEncryptProfile> getEditor() {
        return new OsdpEncryptProfileEditor();
    }

    @Override
    protected SwingDataListEditorButtons<OsdpEncryptProfile> getListButtons(JList<OsdpEncryptProfile> list) {
        return new OsdpEncryptProfilesListButtons(list);
    }

    @Override
    public void onApplyClicked() {
        if (selectedItem == null) return;
        try {
            // getData can throw IncompleteEntityException for a bad key or an empty name; the
            // error is then shown and the edit is not applied.
            if (!isUniqueName()) {
                Common.error(MainWindow.get(), Common.getStr("OsdpEncryptProfile.NotUniqueName"));
                return;
            }
        } catch (IncompleteEntityException e) {
            e.showErrors();
            return;
        }
        super.onApplyClicked();
    }

    /**
     * An unchanged name passes at once. Otherwise the name is compared exactly, with case, against
     * every entry; the selected entry still holds its old name, so it never matches itself. For
     * example, renaming A to B fails if another entry is named B.
     */
    private boolean isUniqueName() throws IncompleteEntityException {
        String name = editor.getData().name;
        String oldName = selectedItem.name;
        if (name.equals(oldName)) return true;
        for (int i = 0; i < listModel.getSize(); i++) {
            if (name.equals(listModel.get(i).name)) return false;
        }
        return true;
    }

}
