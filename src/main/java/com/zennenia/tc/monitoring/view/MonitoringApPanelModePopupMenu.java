/*
 * Pops up three device-mode items for one access point. Choosing an item sends an async
 * set-device-mode-group message to the server, made of the mode code and a mask holding only that
 * point, and then writes the change to the user log.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MonitoringApPanelModePopupMenu extends JPopupMenu
{
	private int	ap;
	
	private JMenuItem	normalMenuItem;
	private JMenuItem	lockedMenuItem;
	private JMenuItem	unlockedMenuItem;

	public MonitoringApPanelModePopupMenu( int ap )
	{
		this.ap = ap;
		
		ActionListener modeItemActionListener = new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				onModeItemClicked( e.getSource() );
			}
		};
			
		normalMenuItem = new JMenuItem( Common.getStr( "HwTab.SetMode.Normal" ),    Common.createImageIcon( "icon-tab-hwtab-mode-normal.gif" ) );
		add( normalMenuItem );
		normalMenuItem.addActionListener( modeItemActionListener );
			
		lockedMenuItem = new JMenuItem( Common.getStr( "HwTab.SetMode.Locked" ),    Common.createImageIcon( "icon-tab-hwtab-mode-lock.gif" ) );
		add( lockedMenuItem );
		lockedMenuItem.addActionListener( modeItemActionListener );
			
		unlockedMenuItem = new JMenuItem( Common.getStr( "HwTab.SetMode.Unlocked" ),  Common.createImageIcon( "icon-tab-hwtab-mode-unlock.gif" ) );
		add( unlockedMenuItem );
		unlockedMenuItem.addActionListener( modeItemActionListener );
	}
	
	private void onModeItemClicked( Object item )
	{
		// The source is matched by identity against the three items; any other source leaves eMode
		// null and the method returns.
		MngState eMode = null;
		if( item == normalMenuItem   ) 	eMode = MngState.NORMAL;
		if( item == lockedMenuItem   ) 	eMode = MngState.LOCKED;
		if( item == unlockedMenuItem )  eMode = MngState.UNLOCKED;

		if( eMode == null )
			return;
	
		// When showErrorIfNotConnected returns true, nothing is sent or logged.
		if( Server.get().showErrorIfNotConnected() )
			return;

		try
		{
			// Message layout in order: async header, mode code as an int, then the one-point mask.
			Message xMessage = new Message();
			// set device mode command
			xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP );
		
			xMessage.putInt( eMode.getCode() );
			
			ApMask apMask = new ApMask();
			
			apMask.set( ap );
			
			apMask.write( xMessage );
			
			Server.get().sendAsync( xMessage );
		}
		catch( Exception xE )
		{
			// A failure while building or sending is reported through fatalError; the user log
			// entry below is still written afterwards.
			Common.fatalError( this, "exception in onSetDevModeClick: " + xE.toString() );
		}
		String sUserLogText = Common.getStr( "UserLog.hwtab.setDevMode", eMode.toString() );
		UserLog.logAp( ap, sUserLogText );
	}
}
