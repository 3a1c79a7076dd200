/*
 * Shows one list editor of visit purposes on an application settings tab and moves that list
 * between the repository and the editor. cfgToPanel loads every stored visit purpose from the
 * repository and hands the list to the editor. panelToCfg reads the editor's list back and saves
 * it in one call. Change checks, apply and discard are delegated to the list editor.
 */
package com.zennenia.tc.param.appl.visitpurposes;

import com.zennenia.tc.db.orm.entities.VisitPurpose;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.orm.repository.VisitPurposeRepo;
import com.zennenia.tc.param.appl.ApplicationTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

public class VisitPurposeEditTab extends ApplicationTab {

    private final VisitPurposeListEditor visitPurposeListEditor;

    public VisitPurposeEditTab() {

        setLayout(new GridBagLayout());

        visitPurposeListEditor = new VisitPurposeListEditor();

        // Re-emits the editor's change notifications as the tab's own, so listeners of the tab
        // learn about edits made inside the list.
        visitPurposeListEditor.addNotifierListener(this::notifyNotifierListeners);
        add(visitPurposeListEditor, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }


    @Override
    public void cfgToPanel() {
        visitPurposeListEditor.setData(loadFromDb());
    }


    private List<VisitPurpose> loadFromDb() {

        return RepositoryProvider.getInstance().getRepository(VisitPurposeRepo.class).loadAll();
    }


    @Override
    public void panelToCfg() {
        // Saves the list exactly as the editor currently holds it, in a single saveAll call.
        RepositoryProvider.getInstance().getRepository(VisitPurposeRepo.class).saveAll(visitPurposeListEditor.getData());

    }

    @Override
    public boolean validateData() {
        // No tab-level checks; blank and duplicate names are rejected earlier, by the list editor
        // and the add button.
        return true;
    }


    @Override
    public boolean containsUnsavedChanges() {
        return visitPurposeListEditor.isEditorChanged();
    }

    @Override
    public void discardChanges() {
        visitPurposeListEditor.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        visitPurposeListEditor.onApplyClicked();
    }
}
