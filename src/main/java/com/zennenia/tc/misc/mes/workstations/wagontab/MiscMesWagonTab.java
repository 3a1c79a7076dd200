/*
 * Wraps the wagon queue panel as a main-window tab. On focus it reloads the queue and restores the
 * saved selected job id, using -1 when none is stored. On focus loss it saves both back. Card
 * reads are passed to the permissions handler.
 */
package com.zennenia.tc.misc.mes.workstations.wagontab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.misc.mes.workstations.MiscMesPermissionsHandler;

import javax.swing.JPanel;

public class MiscMesWagonTab extends MainWindowTab
{
	public static String ICON_NAME = "icon-control.png";
	public static String ICON_TEXT = Common.getStr("MiscMes.WagonTab");
	public static String TOOLTIP_TEXT = "";
	
	MiscMesWagonTabPanel wagonTabPanel;
	
	public MiscMesWagonTab()
	{
		super();
		wagonTabPanel = new MiscMesWagonTabPanel();
	}
	
	@Override
	public JPanel getTabPanel()
	{
		return wagonTabPanel;
	}

	@Override
	public void onFocusGet()
	{
		String sSelectedWagonIdStr = Configuration.get().getValue("MiscMes.SelectedWagonJob");
		if(sSelectedWagonIdStr == null)
			wagonTabPanel.load(-1);
		else
			wagonTabPanel.load(Integer.parseInt(sSelectedWagonIdStr));
	}

	@Override
	public void onFocusLost()
	{
		wagonTabPanel.save();
	}

	@Override
	public boolean isTabDataModified()
	{
		// The panel saves its state whenever focus is lost, so the tab never reports unsaved data
		// and has nothing to discard.
		return false;
	}

	@Override
	public void discardChanges()
	{
	}

	@Override
	public void onTabCardRead(String sKey, String sUid)
	{
		MiscMesPermissionsHandler.get().onCardRead(sKey);
	}
}
