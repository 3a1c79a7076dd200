/*
 * Main-window tab that wraps one MiscAlgontPassesTabPanel. The constructor subscribes the panel to
 * the server's misc-algont async notifications and to changes in global settings. Gaining focus
 * loads the panel's session, and losing focus saves it. The tab never reports modified data, so
 * discardChanges has nothing to undo.
 */
package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import javax.swing.JPanel;

public class MiscAlgontPassesTab extends MainWindowTab {
	public final static String ICON_NAME = "icon-car.png";

	public final static String ICON_TEXT = Common.getStr("MiscAlgontPasses.Tab.Title");

	public final static String TOOLTIP_TEXT = Common.getStr("MiscAlgontPasses.Tab.Title");

	private MiscAlgontPassesTabPanel tabPanel;
	
	public MiscAlgontPassesTab() {
		tabPanel = new MiscAlgontPassesTabPanel();
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_MISCALGONT_NOTIFY, tabPanel);
		Globals.get().addEntityListener(tabPanel::onChangeGlobals);
	}
	
	@Override
	public JPanel getTabPanel() {
		return tabPanel;
	}
	
	@Override
	public void onFocusGet() {
		tabPanel.loadSession();
	}
	
	@Override
	public void onFocusLost() {
		tabPanel.saveSession();
	}

	@Override
	public boolean isTabDataModified() {
		return false;
	}

	@Override
	public void discardChanges() {
		// do nothing
	}
}
