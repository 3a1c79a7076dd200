/*
 * Shows the access point profile editor in a fixed 800x600 dialog, loaded with every profile from
 * the repository. It reports whether the editor signalled any change while the dialog was open.
 */
package com.zennenia.tc.hwtab.approfiles;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.orm.repository.AccessPointProfileRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hwtab.PanelAccessTab;

import javax.swing.JFrame;

public class APProfilesEditDialog extends TCDialog {

    public final static String LOCALE_TITLE = "Hw.AccessProfile.Editor.Title";
    /**
     * Static, so it is created once and nested under the access tab's audit point.
     */
    public final static AuditPoint auditPoint = AuditPoint
            .createNonNull(AuditPointType.MODAL, LOCALE_TITLE, PanelAccessTab.auditPoint);
    private boolean changed = false;

    private APProfilesEditDialog(JFrame ownerFrame) {
        super(ownerFrame, Common.getStr(LOCALE_TITLE));
        // Setup.
        this.setSize(800, 600);
        this.center();
        // With a null layout, the editor is placed by the absolute bounds set below; 790x570 fits
        // inside the 800x600 window.
        this.setLayout(null);
        // Initialize elements.
        APProfilesEditor apProfilesEditor = new APProfilesEditor();
        apProfilesEditor.setBounds(0, 0, 790, 570);
        this.add(apProfilesEditor);
        // Load profiles.
        apProfilesEditor
                .setData(RepositoryProvider.getInstance()
                        .getRepository(AccessPointProfileRepo.class).getAll());
        // Add listener.
        apProfilesEditor.addNotifierListener(() -> this.changed = true);
    }

    /**
     * Returns the flag right after setVisible(true), so it reflects edits only if that call blocks
     * until the dialog closes.
     */
    public static boolean execute(JFrame ownerFrame) {
        APProfilesEditDialog instance = new APProfilesEditDialog(ownerFrame);
        instance.setVisible(true);
        return instance.changed;
    }

}
