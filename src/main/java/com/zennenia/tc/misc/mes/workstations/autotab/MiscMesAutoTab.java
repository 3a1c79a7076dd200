/*
 * Main-window tab for auto jobs that wraps a single panel. On gaining focus it reloads the panel
 * with the job id stored under the MiscMes.SelectedAutoJob configuration key, and on losing focus
 * it saves the panel. It reports no modified data and does nothing on card reads or discard
 * requests.
 */
package com.zennenia.tc.misc.mes.workstations.autotab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;

import javax.swing.JPanel;

public class MiscMesAutoTab extends MainWindowTab {
	public static String ICON_NAME = "icon-car.png";
	public static String ICON_TEXT = Common.getStr("MiscMes.AutoTab");
	public static String TOOLTIP_TEXT = "";
	
	MiscMesAutoTabPanel tabPanel = new MiscMesAutoTabPanel();

	@Override
	public JPanel getTabPanel() { return tabPanel; }

	@Override
	public void onFocusGet() {
		String selectedAutoIdStr = Configuration.get().getValue("MiscMes.SelectedAutoJob");
		// -1 is passed when no job is stored; a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		if (selectedAutoIdStr == null)
			tabPanel.reloadAll(-1);
		else
			tabPanel.reloadAll(Integer.parseInt(selectedAutoIdStr));
	}

	@Override
	public void onFocusLost() {
		tabPanel.save();
	}

	@Override
	public boolean isTabDataModified() { return false; }

	@Override
	public void onTabCardRead(String sKey, String sUid) {}

	@Override
	public void discardChanges() {}
}
