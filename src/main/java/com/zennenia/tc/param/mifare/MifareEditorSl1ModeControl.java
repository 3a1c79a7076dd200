package com.zennenia.tc.param.mifare;

import com.zennenia.tc.Common;
import com.zennenia.tc.reader.mifare.MifareDbParams;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

/**
 * Whether a Plus card on security level 1 is read as a Classic card ("P" SL1_TREAT_AS_CLASSIC,
 * which the PC/SC reader checks when such a card is presented).
 */
public class MifareEditorSl1ModeControl extends MifareEditorControl {
	private final JCheckBox treatAsClassicCheck = new JCheckBox(Common.getStr("MifareEditTab.Plus.Sl1TreatAsClassic"));

	public MifareEditorSl1ModeControl() {
		treatAsClassicCheck.setFocusPainted(false);
		// Only user clicks fire an ActionEvent, so the setSelected call in cfgToControl loads a
		// value without marking the editor modified.
		treatAsClassicCheck.addActionListener(event -> fireModification());

		setLayout(new GridBagLayout());
		add(treatAsClassicCheck, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	@Override
	public boolean validateControl() {
		return true;
	}

	@Override
	public void cfgToControl() {
		// Only a stored 1 selects the box; 0 or any other value reads as off.
		treatAsClassicCheck.setSelected(MifareDbParams.getInt(MifareDbParams.PLUS_DB_QUALIFIER, "SL1_TREAT_AS_CLASSIC") == 1);
	}

	@Override
	public void controlToCfg() {
		// Only 1 or 0 is ever written here.
		MifareDbParams.setInt(MifareDbParams.PLUS_DB_QUALIFIER, "SL1_TREAT_AS_CLASSIC", treatAsClassicCheck.isSelected() ? 1 : 0);
	}
}
