/*
 * Edits the settings for the Other Mifare card type, which come down to one checkbox. The checkbox
 * value is saved to and loaded from MifareDbParams as the READ_UID integer under this editor's
 * qualifier. createParamPanel builds the checkbox panel, and toggling the box reports a
 * modification through fireModification.
 */
package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareDbParams;
import com.zennenia.tc.reader.mifare.Other.MifareOtherCard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MifareOtherCardParamEditor extends MifareCardParamEditor {
	private JCheckBox readUidCheck;
	
	public MifareOtherCardParamEditor() {
		super();
		// Takes the inherited mode combo and its label off this editor, leaving only the checkbox
		// panel for this card type.
		remove(modeCombo);
		remove(modeLabel);
	}
	
	@Override
	protected JPanel createParamPanel() {
		readUidCheck = new JCheckBox(Common.getStr("MifareEditTab.Other.ReadUidCheck"));
		readUidCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				fireModification();
			}
		});
		
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		panel.add(readUidCheck, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		return panel;
	}

	@Override
	public String getEditorName() {
		return Common.getStr("MifareEditTab.OtherEditor");
	}

	@Override
	protected String getEditorDbQualifier() {
		return MifareDbParams.OTHER_DB_QUALIFIER;
	}

	@Override
	protected boolean validateEditorImpl() {
		return true;
	}

	@Override
	protected void panelToCfgImpl() {
		// Stores 1 when the box is checked and 0 otherwise.
		MifareDbParams.setInt(getEditorDbQualifier(), "READ_UID", readUidCheck.isSelected() ? 1 : 0);
	}

	@Override
	protected void cfgToPanelImpl() {
		// Any stored value other than 1 reads back as unchecked, so 0 or an unexpected number both
		// clear the box.
		readUidCheck.setSelected(MifareDbParams.getInt(getEditorDbQualifier(), "READ_UID") == 1);
	}

	/**
	 * Calls the Impl hook directly instead of the superclass implementation, and panelToCfg and
	 * cfgToPanel below do the same.
	 */
	@Override
	public boolean validateEditor() {
		return validateEditorImpl();
	}

	@Override
	public void panelToCfg() {
		panelToCfgImpl();
	}
	
	@Override
	public void cfgToPanel() {
		cfgToPanelImpl();
	}
}
