/*
 * Settings tab that holds a RolesListEditor for the list of roles. cfgToPanel loads the roles from
 * the database's guest-application data holder via derive(). Apply and discard go to the list
 * editor's click handlers, unsaved changes come from isEditorChanged, and the editor's
 * notifications are re-sent as the tab's. panelToCfg writes nothing itself and only notifies
 * listeners.
 */
package com.zennenia.tc.param.appl.roles;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.guestappl.GuestApplDataHolder.Role;
import com.zennenia.tc.param.appl.ApplicationTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

public class RolesEditTab extends ApplicationTab {
    public final RolesListEditor rolesListEditor;

    public RolesEditTab() {
        setLayout(new GridBagLayout());

        rolesListEditor = new RolesListEditor();
        rolesListEditor.addNotifierListener(RolesEditTab.this::notifyNotifierListeners);

        add(rolesListEditor, new GridBagConstraints(0, 0,
                1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }



    @Override
    public boolean validateData() {
        return true;
    }

    @Override
    public void cfgToPanel() {
        rolesListEditor.setData(Database.getGuestApplDataHolder().derive().getRoles());
    }

    @Override
    public void panelToCfg() {
        // Storing the roles is left to the listeners; this only fires the notifier.
        notifyNotifierListeners();
    }

    @Override
    public boolean containsUnsavedChanges() {
        return rolesListEditor.isEditorChanged();
    }

    @Override
    public void discardChanges() {
        rolesListEditor.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        rolesListEditor.onApplyClicked();
    }



    /**
     * Lets outside code read the roles as the list editor now holds them, or replace them with
     * setData.
     */
    public List<Role> getData() {
        return rolesListEditor.getData();
    }

    public void setData(List<Role> data) {
        rolesListEditor.setData(data);
    }
}
