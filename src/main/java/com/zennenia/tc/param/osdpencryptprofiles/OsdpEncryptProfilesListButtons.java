/*
 * Add and delete actions for the profile list. Add reopens the creation dialog, prefilled with the
 * rejected entry, until the name is unique or the user cancels. Delete asks for confirmation
 * first.
 */
package com.zennenia.tc.param.osdpencryptprofiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.OsdpEncryptProfile;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.editor.SwingAddDeleteListButtons;

import javax.swing.JList;

public class OsdpEncryptProfilesListButtons extends SwingAddDeleteListButtons<OsdpEncryptProfile> {
    public OsdpEncryptProfilesListButtons(JList<OsdpEncryptProfile> list) {
        super(list);
    }

    @Override
    protected void onAddButtonClicked() {
        OsdpEncryptProfile newProfile = CreateEntityDialog.getEntity(Common.getStr("OsdpEncryptProfile.CreateProfile"),
                new OsdpEncryptProfileEditor());
        // A null entry means the dialog was canceled, which ends the loop without another
        // uniqueness check.
        while(newProfile != null && !hasUniqueName(newProfile)) {
            Common.error(MainWindow.get(), Common.getStr("OsdpEncryptProfile.NotUniqueName"));
            newProfile = CreateEntityDialog.getEntity(Common.getStr("OsdpEncryptProfile.CreateProfile"),
                    new OsdpEncryptProfileEditor(), newProfile);
        }
        if (newProfile == null) return; // user canceled creation
        model.addElement(newProfile);
        // The new entry is selected and scrolled into view so it opens in the editor.
        list.setSelectedValue(newProfile, true);
    }

    @Override
    protected void onDelButtonClicked() {
        if (Common.askConfirm(MainWindow.get(), Common.getStr("OsdpEncryptProfile.DeleteProfile"))) {
            model.removeElement(list.getSelectedValue());
        }
    }
}
