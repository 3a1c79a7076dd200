/*
 * Swing panel for the Active Directory settings of an ExtDbSyncSource: a domain, a container path
 * and four on/off options, placed with absolute bounds. Every user edit goes through fireChanged,
 * which marks the panel dirty and notifies listeners. cfgToPanel fills the controls with that
 * notification suppressed. panelToCfg writes the controls back into the source only once the panel
 * has been marked dirty.
 */
package com.zennenia.tc.param.extdbsyncV2;

import com.zennenia.tc.AD.DomainCombo;
import com.zennenia.tc.AD.DomainDataHolder;
import com.zennenia.tc.AD.DomainDataItem;
import com.zennenia.tc.Common;
import com.zennenia.tc.param.extdbsyncV2.ExtDbSyncSourcesSnapshot.ExtDbSyncSource;
import com.zennenia.tc.tools.HelpButton;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AdPanel extends ExtDbSyncTypePanel {
	private final DomainCombo domainCombo = new DomainCombo(false);
	private final JTextField containerPathField = new TextFieldWithContextMenu();
	private final JCheckBox syncPhotoCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.SyncPhotos"));
	private final JCheckBox syncDepartmentCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.SyncDepartment"));
	private final JCheckBox syncTabIdCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.SyncTabId"));
	private final JCheckBox blockAccountWithoutADCheck = new JCheckBox(Common.getStr("DBSyncParamEditTab.AD.BlockAccount"));
	/**
	 * Set to true while cfgToPanel fills the controls, so the document and combo events raised by
	 * filling them are not taken as user edits.
	 */
	private boolean suppresADCheckChanged = false;
	/**
	 * This private flag is only ever set to true in this class, so after the first edit every
	 * later panelToCfg writes all AD fields.
	 */
	private boolean adParamsChanged = false;

	/**
	 * getType() is AD, whose isEnabled reads the MODULE_EXTDBSYNC licence flag. Without that flag,
	 * every control is built and then disabled.
	 */
	public AdPanel() {
		init();
		if (!getType().isEnabled()) {
			Common.enableComponents(this, false);
		}
	}

	private void fireChanged() {
		if (!suppresADCheckChanged) {
			adParamsChanged = true;
			notifyNotifierListeners();
		}
	}

	@Override
	protected void init() {
		setLayout(null);
		setMinimumSize(new Dimension(520, 160));
		setPreferredSize(new Dimension(520, 160));
		JLabel domainLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Domain"));
		domainLabel.setBounds(10, 5, 200, 20);
		add(domainLabel);

		// Refreshes the domain list from the database before the combo is shown.
		DomainDataHolder.get().updateFromDb();
		domainCombo.setMultipleMode(false);
		domainCombo.setBounds(210, 5, 300, 20);
		domainCombo.addNotifierListener(this::fireChanged);
		add(domainCombo);

		JLabel pathLabel = new JLabel(Common.getStr("DBSyncParamEditTab.AD.Path"));
		pathLabel.setBounds(10, 30, 200, 20);
		add(pathLabel);
		containerPathField.setBounds(210, 30, 300, 20);
		// Typing and deleting arrive as insert and remove events. changedUpdate reports only
		// attribute changes, so it is ignored.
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
		HelpButton pathHelpButton = new HelpButton(Common.getStr("DBSyncParamEditTab.AD.Path.Help.Info"),
				Common.createImageIcon("ad-example1.gif"));
		// The x position of 510 is where the path field ends (210 + 300), so the help button sits
		// right after it.
		pathHelpButton.setLocation(510, 30);
		add(pathHelpButton);
		syncPhotoCheck.setBounds(10, 55, 400, 20);
		add(syncPhotoCheck);
		// setSelected on a JCheckBox raises no ActionEvent, so these listeners react only to user
		// clicks.
		syncPhotoCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireChanged();
			}
		});
		syncDepartmentCheck.setBounds(10, 80, 400, 20);
		add(syncDepartmentCheck);
		syncDepartmentCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireChanged();
			}
		});
		syncTabIdCheck.setBounds(10, 105, 400, 20);
		add(syncTabIdCheck);
		syncTabIdCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireChanged();
			}
		});
		blockAccountWithoutADCheck.setBounds(10, 130, 400, 20);
		add(blockAccountWithoutADCheck);
		blockAccountWithoutADCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireChanged();
			}
		});
	}

	/**
	 * No hints are created by this panel, so there is nothing to remove.
	 */
	@Override
	public void removeHints() {
	}

	@Override
	public ExtDbType getType() {
		return ExtDbType.AD;
	}

	/**
	 * No AD input is checked, so the panel is always reported valid.
	 */
	@Override
	public boolean validateContent() {
		return true;
	}

	@Override
	public void cfgToPanel(ExtDbSyncSource source) {
		suppresADCheckChanged = true;
		// The integer options map to checked when greater than zero. A value of 0 or a negative
		// value leaves the box unchecked.
		domainCombo.setSelection(DomainDataHolder.get().getDomain(source.AD_domain_id));
		containerPathField.setText(source.AD_path);
		syncPhotoCheck.setSelected(source.sync_photos > 0);
		syncDepartmentCheck.setSelected(source.AD_sync_department > 0);
		syncTabIdCheck.setSelected(source.AD_sync_tabid > 0);
		blockAccountWithoutADCheck.setSelected(source.AD_acc_disabled > 0);
		suppresADCheckChanged = false;
	}

	@Override
	public void panelToCfg(ExtDbSyncSource source) {
		// If nothing was edited, the source keeps its existing AD values untouched.
		if (!adParamsChanged) {
			return;
		}
		source.AD_path = containerPathField.getText();
		source.sync_photos = syncPhotoCheck.isSelected() ? 1 : 0;
		source.AD_sync_department = syncDepartmentCheck.isSelected() ? 1 : 0;
		source.AD_sync_tabid = syncTabIdCheck.isSelected() ? 1 : 0;
		source.AD_acc_disabled = blockAccountWithoutADCheck.isSelected() ? 1 : 0;
		// An empty domain selection is stored as id 0.
		int domainId = 0;
		DomainDataItem xDomain = domainCombo.getSelection();
		if (xDomain != null) {
			domainId = xDomain.getId();
		}
		source.AD_domain_id = domainId;
	}
}
