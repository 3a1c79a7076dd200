/*
 * A dialog that asks the server to delete stop-list data older than a chosen store time. The
 * spinner starts from the global MISC_STOPLIST_GPNPD_STORETIME value. OK asks for confirmation,
 * checks the connection, and sends the spinner value in a gate request. It then shows the three
 * counts from the reply and closes. Cancel closes without sending anything.
 */
package com.zennenia.tc.misc.stoplist;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class MiscStoplistGpnDelDataDialog extends TCDialog
{
	/**
	 * Its integer value is the only payload of the request; the model limits it to
	 * 0..Integer.MAX_VALUE in steps of 1.
	 */
	private JSpinner storeTimeSpinner;	
	
	//--------------------------------------------------------------------------------------------------

	public MiscStoplistGpnDelDataDialog( JFrame owner )
	{
		super( owner, Common.getStr( "Misc.StoplistGpn.DelDataDialog.Title" ) );
		
		this.setSize( 430, 110 );
		this.center();
		// With a null layout, every component below is placed only by its setBounds call.
		this.setLayout( null );		
		
		JLabel xStoreTimeLabel = new JLabel( Common.getStr( "Misc.StoplistGpn.DelDataDialog.StoreTime" ) );
		xStoreTimeLabel.setBounds( 10, 5, 250, 20 );
		this.add( xStoreTimeLabel );
		
		storeTimeSpinner = new JSpinner( new SpinnerNumberModel( 0, 0, Integer.MAX_VALUE, 1 ) );
		storeTimeSpinner.setBounds( 260, 5, 150, 20 );
		this.add( storeTimeSpinner );
		// This is only a starting value: a change made here is sent with the request but never
		// written back to Globals.
		storeTimeSpinner.setValue( Globals.get().getInt( "MISC_STOPLIST_GPNPD_STORETIME" ) );
		
		JButton okButton = new JButton( Common.getStr( "Misc.StoplistGpn.DelDataDialog.Ok" ) );
		okButton.setBounds( 100, 40, 145, 30 );
		this.add( okButton );
		okButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				onOkClick();
			}			
		} );
		
		JButton cancelButton = new JButton( Common.getStr( "Misc.StoplistGpn.DelDataDialog.Cancel" ) );
		cancelButton.setBounds( 260, 40, 145, 30 );
		this.add( cancelButton );
		cancelButton.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				onCancelClick();
			}			
		} );		
	}
	
	//--------------------------------------------------------------------------------------------------
	
	private void onOkClick()
	{
		// Confirmation comes before the connection check, so a declined prompt sends nothing and
		// shows no connection error.
		if( !Common.askConfirm( this, Common.getStr( "Misc.StoplistGpn.DelDataDialog.Ok.ConfirmText" ) ) )
			return;
		
		// A true result means the request cannot be sent, so the handler stops here.
		if( Server.get().showErrorIfNotConnected() )
			return;
		
		try
		{
			Message xMessage = new Message();
			xMessage.putRequestHeader( ServerProtocol.GATE_MISCSTOPLISTGPN_REQUEST );
			// The cast holds because a SpinnerNumberModel built from int arguments stores Integer
			// values.
			xMessage.putInt( (Integer)storeTimeSpinner.getValue() );
			
			xMessage = ServerRequestor.request( xMessage, 30000 );
			
			// A null reply is reported as a timeout; the dialog stays open so the user can try
			// again.
			if( xMessage == null )
			{
				Common.error( this, Common.getStr( "Misc.StoplistGpn.DelDataDialog.Ok.Timedout" ) );				
				return;
			}
			
			// The three ints are read in a fixed order and passed in that same order to the Done
			// format string, so it must match the order the server writes them.
			int gbCount = xMessage.extractInt();
			int tmpCount = xMessage.extractInt();
			int permCount = xMessage.extractInt();
			
			Common.error( this, String.format( Common.getStr( "Misc.StoplistGpn.DelDataDialog.Ok.Done" ),
					gbCount, tmpCount, permCount ) );
			
			// The dialog is disposed only after a reply has been read; timeouts and exceptions
			// leave it open.
			this.dispose();
		}
		catch( Exception xE )
		{
			// Any failure, including a reply too short to hold three ints, ends here with the
			// exception text.
			Common.fatalError( this, xE.toString() );
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	
	private void onCancelClick()
	{
		this.dispose();
	}	
}
