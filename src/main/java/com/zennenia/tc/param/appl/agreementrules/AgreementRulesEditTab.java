/*
 * Settings tab that wraps one AgreementRulesEditor and maps it to the integer global
 * AGREEMENT_WITHOUT_APPROVAL. cfgToPanel reads the global into the editor, and panelToCfg writes
 * the editor's value back as 1 or 0. Change tracking, apply and discard are passed straight to the
 * editor. The editor's notifications are re-sent as the tab's own.
 */
package com.zennenia.tc.param.appl.agreementrules;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.appl.ApplicationTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class AgreementRulesEditTab extends ApplicationTab {
    private final AgreementRulesEditor agreementRulesEditor;

    public AgreementRulesEditTab() {
        setLayout(new GridBagLayout());

        agreementRulesEditor = new AgreementRulesEditor();
        agreementRulesEditor.addNotifierListener(this::notifyNotifierListeners);

        add(agreementRulesEditor, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }


    @Override
    public boolean validateData() {
        return false;
    }

    @Override
    public void cfgToPanel() {
        // A missing global falls back to 0, which means approval is required; any nonzero value,
        // such as 2, reads as true.
        agreementRulesEditor.setData(new AgreementRules(Globals.get().computeIfAbsentInt("AGREEMENT_WITHOUT_APPROVAL", () -> 0) != 0));
    }

    @Override
    public void panelToCfg() {
        // getData reflects the checkbox as it is now, so an unapplied click is still written out.
        Globals.get().setInt("AGREEMENT_WITHOUT_APPROVAL", agreementRulesEditor.getData().isWithoutApproval() ? 1 : 0);
    }

    @Override
    public boolean containsUnsavedChanges() {
        return agreementRulesEditor.isChanged();
    }

    @Override
    public void discardChanges() {
        agreementRulesEditor.discardChanges();
    }

    @Override
    public void applyChanges() {
        agreementRulesEditor.applyChanges();
    }
}
