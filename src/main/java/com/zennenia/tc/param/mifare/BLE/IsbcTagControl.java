/*
 * Edits two stored settings, ISBC_ENABLED and ISBC_WIEGAND, with a checkbox and a Wiegand format
 * combo, and adds a button that opens IsbcStatusDialog. cfgToControl loads both values from
 * Globals and controlToCfg writes them back. The checkbox listener shows or hides the format row
 * and the status button, and both widgets report edits through fireModification.
 */
package com.zennenia.tc.param.mifare.BLE;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Isbc.IsbcStatusDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.mifare.MifareEditorControl;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Control used in BLE editor to edit Isbc Tag flag and parameters.
 */
class IsbcTagControl extends MifareEditorControl
{
	private final JCheckBox enabledCheck;
	private final JLabel wiegandLabel;
	private final FilterableComboBox wiegandCombo;
	private final JButton statusButton;
	
	IsbcTagControl()
	{
		enabledCheck = new JCheckBox(Common.getStr("MifareEditTab.BLE.IsbcTag.Enabled"));
		enabledCheck.setFocusPainted(false);
		
		wiegandLabel = new JLabel(Common.getStr("MifareEditTab.BLE.IsbcTag.Wiegand"));
		wiegandCombo = new FilterableComboBox();
		wiegandCombo.addItem(CodeKeyDispFormat.W26);
		wiegandCombo.addItem(CodeKeyDispFormat.W34);
		wiegandCombo.addItem(CodeKeyDispFormat.W37);
		wiegandCombo.addItem(CodeKeyDispFormat.W36);
		wiegandCombo.addItem(CodeKeyDispFormat.W42);
		wiegandCombo.addItem(CodeKeyDispFormat.W58);
		// Only SELECTED events notify, so switching formats reports one modification instead of
		// one for the deselected item and one for the newly selected one.
		wiegandCombo.addItemListener(e -> {
			if(e.getStateChange() == ItemEvent.SELECTED)
				fireModification();
		});
		
		statusButton = new JButton(Common.getStr("MifareEditTab.BLE.IsbcTag.StatusButton"));
		statusButton.addActionListener(e -> onStatusButtonClicked());
		
		// Ticking and unticking both notify; hiding the row keeps the chosen format in the combo.
		enabledCheck.addItemListener(e -> {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			wiegandLabel.setVisible(selected);
			wiegandCombo.setVisible(selected);
			statusButton.setVisible(selected);
			fireModification();
		});
		
		setBorder(BorderFactory.createTitledBorder(Common.getStr("MifareEditTab.BLE.IsbcTag")));
		setLayout(new GridBagLayout());
		// The checkbox spans columns 0 and 1 of row 0 and alone takes the spare width; row 1 holds
		// the label, combo and button in columns 0, 1 and 2.
		add(enabledCheck, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(wiegandLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(wiegandCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
		add(statusButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
	}
	
	@Override
	public boolean validateControl()
	{
		return true;
	}
	
	@Override
	public void cfgToControl()
	{
		// Any positive stored value counts as enabled. Visibility is also set here because
		// setSelected fires the item listener only when the state actually changes.
		boolean enabled = Globals.get().getInt("ISBC_ENABLED") > 0;
		enabledCheck.setSelected(enabled);
		wiegandLabel.setVisible(enabled);
		wiegandCombo.setVisible(enabled);
		statusButton.setVisible(enabled);
		
		// When the setting is disabled, the combo keeps whatever it last showed.
		if(!enabled) return;
		
		// W26 is the fallback because valueOf throws on a null or unknown name. A stored "W34"
		// selects W34, while "X" leaves W26.
		CodeKeyDispFormat kt = CodeKeyDispFormat.W26;
		try
		{
			kt = CodeKeyDispFormat.valueOf(Globals.get().getString("ISBC_WIEGAND"));
		}
		catch(Exception e)
		{}
		wiegandCombo.setSelectedItem(kt);
	}
	
	@Override
	public void controlToCfg()
	{
		// The format name is written even when the checkbox is off, and it is the exact enum name
		// that cfgToControl later passes to valueOf.
		boolean enabled = enabledCheck.isSelected();
		CodeKeyDispFormat kt = (CodeKeyDispFormat)wiegandCombo.getSelectedItem();
		
		Globals.get().setInt("ISBC_ENABLED", enabled ? 1 : 0);
		Globals.get().setString("ISBC_WIEGAND", kt.name());
	}
	
	private void onStatusButtonClicked()
	{
		// The status dialog is owned by the window that holds this control, cast to JDialog.
		JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(this);
		IsbcStatusDialog.execute(parent);
	}
}
