/*
 * Settings tab that shows the visit place list and maps the tab lifecycle onto the list editor.
 * cfgToPanel loads all places from the repository and panelToCfg writes them back. Unsaved-change
 * checks, discard and apply are delegated to the editor, and the editor's change notifications are
 * passed on to this tab's listeners.
 */
package com.zennenia.tc.param.appl.visitplaces;

import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.VisitPlaceRepo;
import com.zennenia.tc.param.appl.ApplicationTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class VisitPlacesEditTab extends ApplicationTab {

    private final VisitPlacesListEditor visitPlacesListEditor;

    public VisitPlacesEditTab() {
        setLayout(new GridBagLayout());

        visitPlacesListEditor = new VisitPlacesListEditor();
        visitPlacesListEditor.addNotifierListener(this::notifyNotifierListeners);

        add(visitPlacesListEditor, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }

    @Override
    public void cfgToPanel() {
        visitPlacesListEditor.setData(RepositoryProvider.getInstance().getRepository(VisitPlaceRepo.class).getPlaces());
    }

    @Override
    public void panelToCfg() {
        visitPlacesListEditor.saveToDb();
    }

    @Override
    public boolean validateData() {
        // Always passes; the list editor checks names when a change is applied.
        return true;
    }

    @Override
    public boolean containsUnsavedChanges() {
        return visitPlacesListEditor.isEditorChanged();
    }

    @Override
    public void discardChanges() {
        visitPlacesListEditor.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        visitPlacesListEditor.onApplyClicked();
    }
}
