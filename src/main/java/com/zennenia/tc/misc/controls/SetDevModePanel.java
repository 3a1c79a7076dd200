/*
 * Three icon buttons send a device-mode change (normal, locked or unlocked) to a group of access
 * points over the server connection. The group comes from the Misc_DevModeMonPanelAp configuration
 * value, which is parsed once into an ApMask when the panel is built. Each click writes the chosen
 * mode code and that mask into an async message and sends it, then writes a user-log line for
 * every access point number set in the mask. isFunctionEnabled lets callers test the same
 * configuration value without building the panel.
 */
package com.zennenia.tc.misc.controls;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class SetDevModePanel extends JPanel {

   /**
    * A mask is always created, but the configuration string is parsed only when it is present and
    * non-empty, so a missing setting leaves the mask in its newly constructed state.
    */
   private void createApMask() {
      apMask = new ApMask();
   	String s = Configuration.get().getValue("Misc_DevModeMonPanelAp");
   	if( s==null || "".equals(s) )
   		return;
      apMask.parseString(s);
   }

	public SetDevModePanel()
	{
		// Positioning is absolute: the three 40x40 buttons sit at x 0, 50 and 100, which leaves
		// 10-pixel gaps and ends exactly at the panel width of 140.
		setLayout( null );
		setSize( 140, 40 );

		// The mask is built before the buttons, so apMask is set before any click handler can use
		// it.
		createApMask();

		modeNormalButton = new JButton(Common.createImageIcon("icon-tab-hwtab-mode-normal.gif"));
		add( modeNormalButton );
		modeNormalButton.setBounds( 0, 0, 40, 40 );
		modeNormalButton.setToolTipText(Common.getStr("HwTab.SetMode.Normal"));
		modeNormalButton.setFocusPainted( false );
		modeNormalButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent xEvent )
			{
				onSetDevModeClick( MngState.NORMAL );
			}
		});

		modeLockButton = new JButton(Common.createImageIcon("icon-tab-hwtab-mode-lock.gif"));
		add( modeLockButton );
		modeLockButton.setBounds( 50, 0, 40, 40 );
		modeLockButton.setToolTipText(Common.getStr("HwTab.SetMode.Locked"));
		modeLockButton.setFocusPainted( false );
		modeLockButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent xEvent )
			{
				onSetDevModeClick( MngState.LOCKED );
			}
		});

		modeUnlockButton = new JButton(Common.createImageIcon("icon-tab-hwtab-mode-unlock.gif"));
		add( modeUnlockButton );
		modeUnlockButton.setBounds( 100, 0, 40, 40 );
		modeUnlockButton.setToolTipText(Common.getStr("HwTab.SetMode.Unlocked"));
		modeUnlockButton.setFocusPainted( false );
		modeUnlockButton.addActionListener( new ActionListener(){
			public void actionPerformed( ActionEvent xEvent )
			{
				onSetDevModeClick( MngState.UNLOCKED );
			}
		});
	}


	private void onSetDevModeClick( MngState eMode )
	{
		// When showErrorIfNotConnected returns true, the method returns without sending a message
		// or writing any log entry.
		if( Server.get().showErrorIfNotConnected() ) return;
		try
		{
			Message xMessage = new Message();
			xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_SETDEVMODEGROUP );
			xMessage.putInt( eMode.getCode() );
			apMask.write( xMessage );
			Server.get().sendAsync( xMessage );
		}
		catch( Exception xE )
		{
			Common.fatalError(MainWindow.get(), "exception in onSetDevModeClick: "+xE.toString() );
		}

		String sUserLogText = Common.getStr("UserLog.hwtab.setDevMode", eMode.toString());
		// The loop scans every access point number from 1 to 65535 and logs the mode change
		// against each one the mask has set.
		for(int i=1; i<=65535; i++)
			if( apMask.get(i) )
				UserLog.logAp(i, sUserLogText );
	}

	/**
	 * This applies the same null-or-empty test to the same key as createApMask, so it returns true
	 * exactly when a non-empty mask string is configured.
	 */
	public static boolean isFunctionEnabled()
	{
   	String s = Configuration.get().getValue("Misc_DevModeMonPanelAp");
   	if( s==null || "".equals(s) )
   		return false;
   	return true;
	}

	ApMask apMask;
	private JButton modeNormalButton;
	private JButton modeLockButton;
	private JButton modeUnlockButton;
}
