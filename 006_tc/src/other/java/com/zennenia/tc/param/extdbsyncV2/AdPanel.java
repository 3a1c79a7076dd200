/*
 * Provides the Active Directory settings panel for one external database sync source: a domain
 * combo, a container path field with a help button, and two check boxes. cfgToPanel loads a
 * source's AD fields into the controls while suppressing change events. panelToCfg writes the
 * controls back into the same source object. Every user edit goes through fireChanged, which marks
 * the panel dirty and notifies the change listener. panelToCfg copies nothing unless that dirty
 * flag is set, so a source whose panel was only loaded keeps its values untouched.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.AD.DomainCombo;
import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.Common;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdPanel extends ExtDbSyncTypePanel {
    
    private final DomainCombo domainCombo = new DomainCombo(false);
    private final JTextField containerPathField = new JTextField();
    private final JCheckBox syncPhotoCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.SyncPhotos"));
    private final JCheckBox blockAccountWithoutADCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.BlockAccount"));
    
    // Set while loading values into the controls so that loading does not count as a user change
    private boolean suppresADCheckChanged = false;
    /**
     * Set by the first user edit and not cleared in this class; panelToCfg uses it to decide
     * whether to copy anything at all.
     */
    private boolean adParamsChanged = false;
    
    public AdPanel() {
        init();
    }
    
    /**
     * Events raised while cfgToPanel is filling the controls are ignored, so only real user edits
     * set the dirty flag.
     */
    private void fireChanged() {
        if(!suppresADCheckChanged) {
            adParamsChanged = true;
            notifyChangeListener();
        }
    }

    @Override
    protected void init() {
        setLayout(null);
        setMinimumSize(new Dimension(520, 100));
        setPreferredSize(new Dimension(520, 100));
        JLabel domainLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Domain"));
        domainLabel.setBounds(10, 5, 200, 20);
        add(domainLabel);
        
        // Domain data is refreshed from the database before the combo is set up, so the list and
        // later getDomain lookups reflect the current records.
        DomainDataHolder.get().updateFromDb();
        domainCombo.setMult(false);
        domainCombo.setBounds(210, 5, 300, 20);
        domainCombo.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                fireChanged();
            }
        });
        add(domainCombo);
        
        JLabel pathLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Path"));
        pathLabel.setBounds(10, 30, 200, 20);
        add(pathLabel);
        
        containerPathField.setBounds(210, 30, 300, 20);
        // Only inserted or removed text counts as a change; attribute updates are ignored.
        containerPathField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                fireChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                fireChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        add(containerPathField);
        
        HelpButton pathHelpButton = new HelpButton(
                Common.getStr("DBSyncParamEditTab.AD.Path.Help.Info"), 
                Common.createImageIcon("ad-example1.gif"));
        // Placed at x 510, where the path field ends (210 + 300), so the help button sits directly
        // to its right.
        pathHelpButton.setLocation(510, 30);
        add(pathHelpButton);
        
        syncPhotoCheck.setBounds(10, 55, 400, 20);
        add(syncPhotoCheck);
        syncPhotoCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireChanged();
            }
        });

        blockAccountWithoutADCheck.setBounds(10, 80, 400, 20);
        add(blockAccountWithoutADCheck);
        blockAccountWithoutADCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireChanged();
            }
        });
    }

    @Override
    public void removeHints() {
    }

    @Override
    public ExtDbSyncParamPanel.ExtDbType getType() {
        return ExtDbSyncParamPanel.ExtDbType.AD;
    }

    @Override
    public boolean validateContent() {
        return true;
    }

    @Override
    public void cfgToPanel(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
        // The flag is raised before any control is touched and lowered after the last one, so
        // programmatic updates from setSelection, setText and setSelected do not count as edits.
        suppresADCheckChanged = true;
        domainCombo.setSelection(DomainDataHolder.get().getDomain(source.AD_domain_id));
        containerPathField.setText(source.AD_path);
        // Any positive stored value ticks the box, so both 1 and 2 show as checked, while 0 or a
        // negative value leaves it clear.
        syncPhotoCheck.setSelected(source.AD_sync_photos > 0);
        blockAccountWithoutADCheck.setSelected(source.AD_acc_disabled > 0);
        suppresADCheckChanged = false;
    }

    @Override
    public void panelToCfg(ExtDbSyncSourcesSnapshot.ExtDbSyncSource source) {
        // With no user edit, the source keeps its loaded values, even if they differ from how the
        // controls would encode them.
        if(!adParamsChanged) return;
        
        source.AD_path = containerPathField.getText();
        source.AD_sync_photos = syncPhotoCheck.isSelected() ? 1 : 0;
        source.AD_acc_disabled = blockAccountWithoutADCheck.isSelected() ? 1 : 0;
        // With nothing selected in the combo, the domain id is stored as 0. For example, choosing
        // a domain whose id is 7 stores 7.
        int domainId = 0;
        DomainDataItem xDomain = domainCombo.getSelection();
        if(xDomain != null) {
            domainId = xDomain.getId();
        }
        source.AD_domain_id = domainId;
    }
    
}
