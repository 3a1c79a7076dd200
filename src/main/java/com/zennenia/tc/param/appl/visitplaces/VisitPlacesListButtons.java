/*
 * Add and delete buttons for the visit place list. Adding goes through a creation dialog, and
 * deleting removes the selected place after the user confirms.
 */
package com.zennenia.tc.param.appl.visitplaces;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.SwingAddDeleteListButtons;

import javax.swing.JList;

public class VisitPlacesListButtons extends SwingAddDeleteListButtons<VisitPlace> {
    public VisitPlacesListButtons(JList<VisitPlace> list) {
        super(list);
    }

    @Override
    protected void onAddButtonClicked() {

        VisitPlace newPlace = CreateEntityDialog.getEntity(Common.getStr("VisitPlace.CreatePlace"), new VisitPlaceEditor());
        // A null result means the dialog was cancelled. Otherwise a non-unique name shows an error
        // and reopens the dialog with the rejected place, repeating until the name is unique or
        // the user cancels.
        while (newPlace != null && !hasUniqueName(newPlace)) {
            Common.error(MainWindow.get(), Common.getStr("VisitPlace.NotUniqueName"));
            newPlace = CreateEntityDialog.getEntity(Common.getStr("VisitPlace.CreatePlace"), new VisitPlaceEditor(), newPlace);
        }
        if (newPlace == null)
            return;

        model.addElement(newPlace);
        list.setSelectedValue(newPlace, true);
    }

    @Override
    protected void onDelButtonClicked() {
        if (Common.askConfirm(MainWindow.get(), Common.getStr("VisitPlace.DeletePlace")))
            model.removeElement(list.getSelectedValue());
    }
}
