/*
 * Supplies add and delete actions for the visit purpose list. Adding runs a dialog loop that
 * repeats until the user cancels or enters a non-blank name that passes the uniqueness check. An
 * accepted entry is appended to the model and selected. Deleting removes the selected entry after
 * confirmation.
 */
package com.zennenia.tc.param.appl.visitpurposes;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.SwingAddDeleteListButtons;

import javax.swing.JList;

public class VisitPurposeListButtons extends SwingAddDeleteListButtons<VisitPurpose> {

    public VisitPurposeListButtons(JList<VisitPurpose> list) {
        super(list);
    }

    @Override
    protected void onAddButtonClicked() {

        VisitPurpose newVisitPurpose = null;

        while (true) {

            // The previous, rejected attempt is passed back to the dialog. It is null on the first
            // pass.
            newVisitPurpose = CreateEntityDialog.getEntity(Common.getStr("VisitPurpose.Create"), new VisitPurposeEditor(), newVisitPurpose);

            // A null result ends the loop without adding anything.
            if (newVisitPurpose == null) {
                return;
            }

            // Trimming makes a name of only spaces count as empty. The error is shown, then the
            // dialog reopens.
            if (newVisitPurpose.name.trim().isEmpty()) {
                Common.error(MainWindow.get(), Common.getStr("VisitPurpose.EmptyName"));
                continue;
            }

            if (!hasUniqueName(newVisitPurpose)) {
                Common.error(MainWindow.get(), Common.getStr("VisitPurpose.NotUniqueName"));
                continue;
            }

            // Appended at the end of the model, then selected and scrolled into view.
            model.addElement(newVisitPurpose);
            list.setSelectedValue(newVisitPurpose, true);
            break;
        }
    }

    @Override
    protected void onDelButtonClicked() {

        if (Common.askConfirm(MainWindow.get(), Common.getStr("VisitPurpose.Delete"))) {
            model.removeElement(list.getSelectedValue());
        }
    }
}
