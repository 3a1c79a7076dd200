/*
 * Main-window tab that hosts a single monitoring panel. It restores the panel's session under the
 * key MonitoringV3 when built and saves it under the same key when focus is lost. Gaining focus
 * refreshes the panel, and losing focus suspends its video before saving. The tab reports no
 * unsaved data, so discarding changes does nothing.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindowTab;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class MonitoringTabV3 extends MainWindowTab
{
	public static String ICON_NAME = "icon-tab-monitoring.gif";
	public static String ICON_TEXT = Common.getStr("MonitoringTabV2.IconText");
	public static String TOOLTIP_TEXT = Common.getStr("MonitoringTabV2.Title");
	private MonitoringV3Panel monitoringPanel;
	
	public MonitoringTabV3()
	{
		setLayout(new BorderLayout());
		
		monitoringPanel = new MonitoringV3Panel();
		monitoringPanel.loadSession("MonitoringV3");
		// This copies the tab's bounds at construction time, and BorderLayout resizes the panel
		// when the tab is laid out.
		monitoringPanel.setBounds(getBounds());
		add(monitoringPanel, BorderLayout.CENTER);
		
		
	}
	
    @Override
    public JPanel getTabPanel() 
    {
        return this;
    }

    @Override
    public void onFocusGet() 
    {
    	monitoringPanel.refresh();
    }

    @Override
    public void onFocusLost() 
    {
    	monitoringPanel.suspendVideo();
    	monitoringPanel.saveSession("MonitoringV3");
    }

    @Override
    public boolean isTabDataModified() {
        return false;
    }

    @Override
    public void discardChanges() {
    }
    
    public void setFullScreen(boolean fullScreen)
    {
    	monitoringPanel.setFullScreen(fullScreen);
    }
}
