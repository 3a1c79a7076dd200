/*
 * Wraps a GuestApplTabPanel as a main-window tab. Gaining focus loads the panel's session, losing
 * focus stops any running search before saving the session, and the modified state is read from
 * the panel.
 */
package com.zennenia.tc.guestappltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import javax.swing.JPanel;

public class GuestApplTab extends MainWindowTab {
	public static String ICON_NAME = "icon-tab-guestappl.png";
	public static String ICON_TEXT = Common.getStr("GuestAppl.Tab");
	public static String TOOLTIP_TEXT = Common.getStr("GuestAppl.Tab.Tooltip");

	private GuestApplTabPanel panel = new GuestApplTabPanel();

	@Override
	public JPanel getTabPanel() {
		return panel;
	}

	@Override
	public void onFocusGet() {
		panel.loadSession();
	}

	@Override
	public void onFocusLost() {
		panel.stopSearch();
		panel.saveSession();
	}

	@Override
	public void discardChanges() {
		//do nothing
	}

	@Override
	public boolean isTabDataModified() {
		return panel.isModified();
	}
}
