/*
 * Binds the visit purpose editor and list buttons into a list editor, and guards applying edits to
 * the selected entry. Before the base class applies, onApplyClicked rejects a blank name or a name
 * already used by another entry, showing an error and returning without applying. An incomplete
 * entity shows its own errors instead.
 */
package com.zennenia.tc.param.appl.visitpurposes;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.JList;

public class VisitPurposeListEditor extends SwingListEntityEditor<VisitPurpose> {

    @Override
    protected SwingPanelDataEditor<VisitPurpose> getEditor() {

        return new VisitPurposeEditor();
    }

    @Override
    protected SwingDataListEditorButtons<VisitPurpose> getListButtons(JList<VisitPurpose> list) {

        return new VisitPurposeListButtons(list);
    }

    @Override
    public void onApplyClicked() {

        // With nothing selected there is nothing to apply.
        if (selectedItem == null) {
            return;
        }

        try {

            // getData builds a new entity here and again inside isUniqueName. Both read the same
            // field contents.
            if (editor.getData().name.trim().isEmpty()) {
                Common.error(MainWindow.get(), Common.getStr("VisitPurpose.EmptyName"));
                return;
            }

            if (!isUniqueName()) {
                Common.error(MainWindow.get(), Common.getStr("VisitPurpose.NotUniqueName"));
                return;
            }

        } catch (IncompleteEntityException e) {
            e.showErrors();
            return;
        }

        super.onApplyClicked();
    }


    private boolean isUniqueName() throws IncompleteEntityException {

        String name = editor.getData().name;
        String oldName = selectedItem.name;

        // Keeping the current name is allowed. Without this check the selected entry would match
        // itself in the loop below.
        if (name.equals(oldName)) {
            return true;
        }

        // Comparison is exact, case-sensitive and untrimmed. Renaming "Meeting" to "Delivery"
        // while "Delivery" is in the list returns false.
        for (int i = 0 ; i < listModel.getSize() ; i++) {
            if (name.equals(listModel.get(i).name)) {
                return false;
            }
        }

        return true;

    }

}
