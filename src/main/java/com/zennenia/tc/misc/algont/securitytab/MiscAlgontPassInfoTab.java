/*
 * Wraps one panel as a main-window tab. The panel subscribes to server async notifications when
 * the tab is built and reloads its data each time the tab gains focus. The tab never holds unsaved
 * edits.
 */
package com.zennenia.tc.misc.algont.securitytab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JPanel;

public class MiscAlgontPassInfoTab extends MainWindowTab {

	public static final String ICON_NAME = "icon-neutral.png";
	public static final String ICON_TEXT = Common.getStr("MiscAlgontPassInfo.Tab.Title");
	public static final String TOOLTIP_TEXT = Common.getStr("MiscAlgontPassInfo.Tab.Title");
	private MiscAlgontPassInfoTabPanel tabPanel = new MiscAlgontPassInfoTabPanel();



	public MiscAlgontPassInfoTab() {

		// Registered once per tab instance, with the panel itself as the listener.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY, tabPanel);
	}



	@Override
	public JPanel getTabPanel() {
		return tabPanel;
	}



	@Override
	public void onFocusGet() {
		tabPanel.reloadData();
	}



	@Override
	public void onFocusLost() {
	}



	@Override
	public boolean isTabDataModified() {
		// Always false, so discardChanges has nothing to undo.
		return false;
	}



	@Override
	public void discardChanges() {
	}
}
