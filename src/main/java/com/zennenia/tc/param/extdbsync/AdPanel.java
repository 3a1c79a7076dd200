/*
 * Edits the Active Directory sync settings (domain, container path and photo sync flag), which are
 * stored as global values, with the controls placed at fixed pixel positions. Every user edit goes
 * through fireChanged, which marks the panel dirty and notifies listeners unless a load is in
 * progress. cfgToPanel fills the controls with the suppress flag set, so loading does not count as
 * an edit. panelToCfg writes the three values back only when an edit was recorded.
 */
package com.zennenia.tc.param.extdbsync;

import com.zennenia.tc.AD.DomainCombo;
import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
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
    /**
     * True only while cfgToPanel is setting the controls, so those programmatic changes do not
     * mark the panel dirty.
     */
    private boolean suppresADCheckChanged = false;
    private boolean adParamsChanged = false;
	
	public AdPanel() {
		init();
	}
	
	private void fireChanged() {
		if (!suppresADCheckChanged) {
			adParamsChanged = true;
			notifyChangeListener();
		}
	}
    
	@Override
	protected void init() {
		setLayout(null);
		setMinimumSize(new Dimension(520, 70));
		setPreferredSize(new Dimension(520, 70));
		
		JLabel domainLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Domain"));
		domainLabel.setBounds(10, 5, 200, 20);
		add(domainLabel);
		// Reloads the domain data from the database before cfgToPanel looks up the saved domain id
		// in it.
		DomainDataHolder.get().updateFromDb();
		domainCombo.setMultipleMode(false);
		domainCombo.setBounds(210, 5, 300, 20);
		domainCombo.addNotifierListener(this::fireChanged);
		add(domainCombo);
		
		JLabel pathLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Path"));
		pathLabel.setBounds(10, 30, 200, 20);
		add(pathLabel);
		containerPathField.setBounds(210, 30, 300, 20);
		containerPathField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				fireChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireChanged();
			}

			// Plain text fields raise no attribute changes, so only inserts and removals count as
			// edits.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		add(containerPathField);
		HelpButton pathHelpButton = new HelpButton(Common.getStr("DBSyncParamEditTab.AD.Path.Help.Info"), Common.createImageIcon("ad-example1.gif"));
		// The field spans x 210 to 510, so the help button sits right after it.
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
	public void cfgToPanel() {
		suppresADCheckChanged = true;
		domainCombo.setSelection(DomainDataHolder.get().getDomain(Globals.get().getInt("EXTDBSYNC_AD_DOMAIN_ID")));
		containerPathField.setText(Globals.get().getString("EXTDBSYNC_AD_PATH"));
		// Any stored value above zero shows as checked.
		syncPhotoCheck.setSelected(Globals.get().getInt("EXTDBSYNC_AD_SYNC_PHOTOS") > 0);
		suppresADCheckChanged = false;
	}

	@Override
	public void panelToCfg() {
		// Returning here leaves the stored values untouched when the user made no edit.
		if (!adParamsChanged) {
			return;
		}
		
		Globals.get().setString("EXTDBSYNC_AD_PATH", containerPathField.getText());
		Globals.get().setInt("EXTDBSYNC_AD_SYNC_PHOTOS", syncPhotoCheck.isSelected() ? 1 : 0);
		
		// Stays 0 when no domain is selected, so 0 is stored as the domain id.
		int domainId = 0;
		DomainDataItem xDomain = domainCombo.getSelection();
		if (xDomain != null) {
			domainId = xDomain.getId();
		}
		Globals.get().setInt("EXTDBSYNC_AD_DOMAIN_ID", domainId);
	}
}
