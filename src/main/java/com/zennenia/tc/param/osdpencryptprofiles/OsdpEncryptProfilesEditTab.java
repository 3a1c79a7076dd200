/*
 * A settings tab holding one list editor of OSDP encryption profiles. cfgToPanel loads all
 * profiles from the repository. panelToCfg writes the list back after first applying or discarding
 * the pending edit, and asks the user only when unsaved changes exist. Change notifications from
 * the list editor are passed on to the tab's listeners.
 */
package com.zennenia.tc.param.osdpencryptprofiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.OsdpEncryptProfileRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.param.ParamEditTab;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class OsdpEncryptProfilesEditTab extends ParamEditTab {

    /**
     * Resolved once, when the class is initialized, not per instance.
     */
    public static String NAME = Common.getStr("OSDP.ProfilesEditTab.Title");

    OsdpEncryptProfilesListEditor osdpEncryptProfilesListEditor =
            new OsdpEncryptProfilesListEditor();

    public OsdpEncryptProfilesEditTab() {
        setLayout(new GridBagLayout());

        add(osdpEncryptProfilesListEditor,  new GridBagConstraints(0,0,1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5,5,0,5),0,0));
        osdpEncryptProfilesListEditor.addNotifierListener(this::notifyChangeListeners);
    }

    @Override
    public void cfgToPanel() {
        osdpEncryptProfilesListEditor.setData(
                RepositoryProvider.getInstance().getRepository(OsdpEncryptProfileRepo.class).getProfiles());
    }

    @Override
    public void panelToCfg() {
        boolean saveChanges = true;
        if (containsUnsavedChanges()) {
            saveChanges = Common.askConfirm(this, Common.getStr("Common.askToSaveModifications.Text"));
        }
        // The pending edit is settled before getData, so the list written to the repository
        // includes or drops it as the user chose.
        if (saveChanges) {
            applyChanges();
        } else {
            discardChanges();
        }
        RepositoryProvider.getInstance().getRepository(OsdpEncryptProfileRepo.class).setProfiles(
                osdpEncryptProfilesListEditor.getData());
    }

    @Override
    public boolean validateData() {
        // Per-entry checks happen inside the list editor's apply step.
        return true;
    }

    @Override
    public boolean containsUnsavedChanges() {
        return osdpEncryptProfilesListEditor.isEditorChanged();
    }

    @Override
    public void discardChanges() {
        osdpEncryptProfilesListEditor.onDiscardClicked();
    }

    @Override
    public void applyChanges() {
        osdpEncryptProfilesListEditor.onApplyClicked();
    }
}
