/*
 * Parameter tab choosing which extra archive columns are shown, stored as Globals integers
 * ARCHIVE_COL_DEP, ARCHIVE_COL_CODEKEY and ARCHIVE_COL_CODEKEY_DESC. cfgToPanel loads the
 * checkboxes, panelToCfg writes each as 1 or 0, and clicks notify change listeners except while
 * cfgToPanel is filling the boxes.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ArchiveParamTab extends ParamEditTab {
	
	public static String NAME = Common.getStr("ArchiveParamEditTab.Title");
	
	private final JCheckBox columnDepCheck;
	private final JCheckBox columnCodekeyCheck;
	private final JCheckBox columnCodekeyDescCheck;
	/**
	 * Set by cfgToPanel so loading values is not reported as a user change.
	 */
	boolean suppress = false;

	public ArchiveParamTab() {
		setLayout(new GridBagLayout());

		ActionListener actionListener = e -> {
			if (suppress)
				return;
			
			notifyChangeListeners();
		};
		
		add(columnDepCheck = new JCheckBox(Common.getStr("ArchiveParamEditTab.Column.Dep")), 
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));		
		add(columnCodekeyCheck = new JCheckBox(Common.getStr("ArchiveParamEditTab.Column.Codekey")), 
				new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		columnCodekeyDescCheck = new JCheckBox(Common.getStr("ArchiveParamEditTab.Column.CodekeyDesc"));
		// The description checkbox is only shown when USE_CODEKEY_DESC is 1, but panelToCfg still
		// writes its state when it is hidden.
		if (Globals.get().getInt("USE_CODEKEY_DESC") == 1)
			add(columnCodekeyDescCheck, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		
		columnDepCheck.addActionListener(actionListener);
		columnCodekeyCheck.addActionListener(actionListener);
		columnCodekeyDescCheck.addActionListener(actionListener);

		// Empty panel with both weights 1 takes the spare space, keeping the checkboxes at the
		// top.
		add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	@Override
	public void panelToCfg() {
		Globals.get().setInt("ARCHIVE_COL_DEP", (columnDepCheck.isSelected() ? 1 : 0));
		Globals.get().setInt("ARCHIVE_COL_CODEKEY", (columnCodekeyCheck.isSelected() ? 1 : 0));
		Globals.get().setInt("ARCHIVE_COL_CODEKEY_DESC", (columnCodekeyDescCheck.isSelected() ? 1 : 0));
	}

	@Override
	public void cfgToPanel() {
		suppress = true;
		// Any positive stored value counts as checked.
		columnDepCheck.setSelected(Globals.get().getInt("ARCHIVE_COL_DEP") > 0);
		columnCodekeyCheck.setSelected(Globals.get().getInt("ARCHIVE_COL_CODEKEY") > 0);
		columnCodekeyDescCheck.setSelected(Globals.get().getInt("ARCHIVE_COL_CODEKEY_DESC") > 0);
		suppress = false;
	}

	@Override
	public boolean validateData() {
		return true;
	}

}
