/*
 * List editor for visit places that supplies VisitPlaceEditor as the detail form and
 * VisitPlacesListButtons for adding and deleting. Applying an edit first rejects a name already
 * used in the list, then lets the base class apply it and writes the whole list to the repository.
 * Entries without an id are then swapped for their stored copies.
 */
package com.zennenia.tc.param.appl.visitplaces;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.VisitPlace;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.VisitPlaceRepo;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingDataListEditorButtons;
import com.zennenia.tc.tools.editor.SwingListEntityEditor;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import javax.swing.JList;

public class VisitPlacesListEditor extends SwingListEntityEditor<VisitPlace> {
    @Override
    protected SwingPanelDataEditor<VisitPlace> getEditor() {
        return new VisitPlaceEditor();
    }

    @Override
    protected SwingDataListEditorButtons<VisitPlace> getListButtons(JList<VisitPlace> list) {
        return new VisitPlacesListButtons(list);
    }

    @Override
    public void onApplyClicked() {
        if (selectedItem == null)
            return;

        try {
            // A blank name makes editor.getData throw, and that case is reported through
            // showErrors instead of the duplicate-name message.
            if (!isUniqueName()) {
                Common.error(MainWindow.get(), Common.getStr("VisitPlacesEditTab.NotUniqueName"));
                return;
            }
        } catch (IncompleteEntityException e) {
            e.showErrors();
            return;
        }
        // The database is written only after the base class has applied the edit.
        super.onApplyClicked();
        saveToDb();
    }

    void saveToDb() {
        VisitPlaceRepo repo = RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class);
        repo.setPlaces(getData());
        // New places take the ids the database gave them, so a later save updates or deletes
        // those rows instead of adding them again.
        for (int i = 0; i < listModel.getSize(); ++i) {
            VisitPlace place = listModel.get(i);
            if (place.id != null)
                continue;
            VisitPlace stored = repo.getByName(place.name);
            if (stored != null && stored.id != null) {
                // When the replaced entry is the one being edited, the editor is reloaded with the
                // stored copy so that a later apply keeps its id.
                if (place == selectedItem) {
                    selectedItem = stored;
                    setDataToEditor(stored);
                }
                listModel.set(i, stored);
            }
        }
    }

    /**
     * An unchanged name passes at once, since the entry would otherwise match itself. Any other
     * name must differ, by exact case-sensitive equals, from every entry; renaming Lobby to Gate
     * fails if Gate is already listed.
     */
    private boolean isUniqueName() throws IncompleteEntityException {
        String name = editor.getData().name;
        String oldName = selectedItem.name;
        if (name.equals(oldName))
            return true;

        for (int i = 0; i < listModel.getSize(); ++i)
            if (name.equals(listModel.get(i).name))
                return false;

        return true;
    }
}
