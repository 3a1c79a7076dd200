/*
 * Main-window tab that hosts a MonitoringV3Panel. It restores the panel's "MonitoringV3" session
 * when built and refreshes it on focus. On focus loss it suspends video and saves the session. It
 * passes on full-screen, evacuation and card-read calls, and it schedules periodic clearing of the
 * hardware and personal-data entity caches.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.orm.cache.EntityCache;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.tools.execution.ExecutorProvider;

import java.awt.BorderLayout;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

public class MonitoringTabV3 extends MainWindowTab
{
	
	public static String ICON_NAME = "icon-tab-mon.png";
	public static String ICON_TEXT = Common.getStr( "MonitoringTabV2.IconText" );
	public static String TOOLTIP_TEXT = Common.getStr( "MonitoringTabV2.Title" );

	private MonitoringV3Panel monitoringPanel;
	
	/**
	 * MonEntityCacheUpdate is in minutes; 0 gives 12 * 60 = 720 minutes, while for example 30
	 * clears the caches every 30 minutes.
	 */
	private static final int CACHE_TIME_TO_LIVE_MINUTES = Configuration.get().getValueInt("MonEntityCacheUpdate") == 0? 12 * 60 :
																						 Configuration.get().getValueInt("MonEntityCacheUpdate");
	
	public MonitoringTabV3 ()
	{
		setLayout(new BorderLayout());
		monitoringPanel = new MonitoringV3Panel();
		monitoringPanel.loadSession( "MonitoringV3" );
		monitoringPanel.setBounds(getBounds());
		add(monitoringPanel, BorderLayout.CENTER);
		// The first clear runs one period after construction and then repeats every period on the
		// shared scheduler.
		ExecutorProvider.scheduled().scheduleAtFixedRate(() ->
		{
			EntityCache.clear(HwDataItem.class);
			EntityCache.clear(PersonalDataItem.class);
		}, CACHE_TIME_TO_LIVE_MINUTES, CACHE_TIME_TO_LIVE_MINUTES, TimeUnit.MINUTES);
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
		monitoringPanel.saveSession( "MonitoringV3" );
	}

	@Override
	public boolean isTabDataModified()
	{
		// Always false, so discardChanges has nothing to undo.
		return false;
	}

	@Override
	public void discardChanges()
	{
	}
	
	public void setFullScreen( boolean fullScreen )
	{
		monitoringPanel.setFullScreen( fullScreen );
	}
	
	public void miscNexusEvacStart()
	{
		monitoringPanel.miscNexusEvacStart();
	}
	
	@Override
	public void onTabCardRead( String sKey, String sUid )
	{
		if( monitoringPanel != null )
		{
			monitoringPanel.onCardRead( sKey );
		}
	}


	/** Monitoring 3.0 is on unless the setting that replaces monitoring (as in MainWindow) is set. */
	public static boolean isMonitoringV3Enable() {
		// Returns the negation of the replace-monitoring setting.
		return !Configuration.get().getValueBoolean("Misc_sv2_Replace_Monitoring_with_FaceControl");
	}
}
