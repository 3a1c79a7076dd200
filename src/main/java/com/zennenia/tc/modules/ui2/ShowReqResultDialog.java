package com.zennenia.tc.modules.ui2;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.vccommon.LicenceReqExecReply;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * A dialog to show user the result and reason of a certain Licence Request.
 */
class ShowReqResultDialog extends TCDialog
{

	private LicenceReqExecReplyImpl data;

	/**
	 * Creates and initializes dialog.
	 * @param data request execution data.
	 */
	private ShowReqResultDialog( JDialog parent, LicenceReqExecReplyImpl data )
	{
		super( parent, Common.getStr( "ShowReqResultDialog.Title" ) );

		this.data = data;

		setLayout( new BorderLayout() );

		// Add an area with data.
		JTextArea textArea = new TextAreaWithContextMenu();
		textArea.setFont( textArea.getFont().deriveFont( 18f ) );
		textArea.setEditable( false );
		textArea.setBackground( getBackground() );
		textArea.setLineWrap( true );
		textArea.setWrapStyleWord( true );
		textArea.setText( data.getPublicTxt() );
		JScrollPane textScroll = new JScrollPane( textArea );
		textScroll.setBorder( BorderFactory.createEmptyBorder(
				10, 10, 10, 10 ) );
		add( textScroll, BorderLayout.CENTER );

		// Reason string has been written and set, now adding a link with a
		// licence, if licence has been sent by a server and licence has not been
		// activated yet.
		boolean showAttach = ( data.getLicFile() != null &&
				data.getStatus() != LicenceReqExecReply.Status.SUCCESSFULLY_ACTIVATED );

		// Create bottom panel.
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout( null );
		add( bottomPanel, BorderLayout.SOUTH );

		// The bottom panel uses absolute layout, so y tracks the next free row; its final value
		// sets the panel's preferred height and the dialog height.
		int y = 10;
		// The attach link is offered only when a licence came back but was not activated, so the
		// user can save it by hand.
		if ( showAttach )
		{
			final int ATTACH_ICON_SIZE = 40;
			JLabel attachIcon = new JLabel(
					new ImageIcon( getClass().getResource(
							"/resources/images/icon-attach.png" ) ) );
			bottomPanel.add( attachIcon );
			attachIcon.setBounds( 10, y, ATTACH_ICON_SIZE, ATTACH_ICON_SIZE );

			// Add a label to be an attached link.
			JLabel attachLink = new JLabel( "<html><a href=#>licence.lic</a></html>" );
			bottomPanel.add( attachLink );
			attachLink.setBounds( 60, y + 5, ATTACH_ICON_SIZE + 260, 20 );
			attachLink.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
			attachLink.addMouseListener( new MouseAdapter()
				{
					@Override
					public void mouseClicked( MouseEvent me )
					{
						// Reacting to single clicks only keeps a double click from opening two
						// save dialogs.
						if ( me.getClickCount() == 1 )
							onAttachLinkClicked();
					}
				} );

			// Moves the button row below the 40 pixel icon plus a 10 pixel gap.
			y += 50;
		}

		// "ok"-button.
		JButton okButton = new JButton( Common.getStr( "Common.ok" ) );
		bottomPanel.add( okButton );
		okButton.setBounds( 600, y, 200, 30 );
		okButton.addActionListener( e -> dispose() );

		y += 40;

		// The height must match y because a null layout gives the panel no preferred size of its
		// own; without the link y is 50, with it 100.
		bottomPanel.setPreferredSize( new Dimension( 1000, y ) );

		// Show it.
		setSize( 830, 150 + y );
		center();
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

		// Install the licence if it has already been activated.
		if ( data.getLicFile() != null &&
				data.getStatus() == LicenceReqExecReply.Status.SUCCESSFULLY_ACTIVATED )
			installLicence( data.getLicFile() );
	}

	/**
	 * Processes mouse click on a link to save attached licence file.
	 */
	private void onAttachLinkClicked()
	{
		// Select a location and save the file.
		// Select a *.lic file.
		ExtFileFilter xFilter = new ExtFileFilter( Common.getStr( "LicenceDialog.LicFiles" ) );
		xFilter.addExtension( "lic" );
		KeepPathFileChooser xFileChooser = new KeepPathFileChooser( "Licence.LastDir" );
		xFileChooser.setFileFilter( xFilter );
		xFileChooser.setSelectedFile( new File( "licence.lic" ) );
		int r = xFileChooser.showSaveDialog( this );
		if ( r != JFileChooser.APPROVE_OPTION ) return;
		File xFile = xFileChooser.getSelectedFile();
		// A name without the .lic extension gets it appended, so "mylic" is saved as "mylic.lic".
		if ( !xFilter.accept( xFile ) ) xFile = new File( xFile.toString() + ".lic" );

		// Selected a file, save.
		try
		{
			// CREATE with TRUNCATE_EXISTING overwrites an existing file fully instead of leaving
			// old trailing bytes.
			Files.write( Paths.get( xFile.getAbsolutePath() ), data.getLicFile(),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );
		} catch ( IOException e )
		{
			Common.error( this, Common.getStr( "SaveReqDialog.FailedToSaveFile" ) );
		}
	}

	/**
	 * Sends a message to install licence.
	 * @param licFile binary file to load.
	 */
	private void installLicence( byte[] licFile )
	{
		try
		{
			Message request = new Message();
			request.putRequestHeader( 260 );
			// The payload is the length followed by the raw bytes, so the length must be written
			// before putBin.
			request.putInt( 2 );
			request.putInt( licFile.length );
			request.putBin( licFile );

			// The reply or the timeout after 5000 ms arrives through the listener; any send
			// failure falls to the catch below.
			Server.get().sendRequest( request, 5000, new ServerReplyListener()
				{
					@Override
					public void onReplyReceived( Message xMessage )
					{
						onLoadLicenceReply( xMessage );
					}

					@Override
					public void onReplyTimedout()
					{
						onLoadLicenceTimedout();
					}
				} );
		} catch ( Exception e )
		{
			Common.error( this, Common.getStr( "LicenceDialog.Load.FailedToReadFile" ) );
		}
	}

	/**
	 * Licence Load reply.
	 * @param xMessage server reply message.
	 */
	private void onLoadLicenceReply( Message xMessage )
	{
		// Get an error code.
		int result = -1;
		try
		{
			result = xMessage.extractInt();
		} catch ( Exception e )
		{
			Common.error( this, Common.getStr( "LicenceDialog.WrongServerReply" ) );
			return;
		}

		// Zero means the licence loaded and nothing is shown.
		if ( result == 0 ) return;

		// Codes 1 to 5 have their own message keys; any other code shows the generic text followed
		// by the number.
		if ( result >= 1 && result <= 5 )
			Common.error( this, Common.getStr( "LicenceDialog.Load.Error." + result ) );
		else Common.error( this, Common.getStr( "LicenceDialog.Load.Error.Unknown" )
				+ " " + result );
	}

	/**
	 * Reply timeout.
	 */
	private void onLoadLicenceTimedout()
	{
		Common.error( this, Common.getStr( "LicenceDialog.ServerTimedOut" ) );
	}

	/**
	 * Creates and shows the dialog.
	 * @param data request execution data.
	 */
	public static void execute( JDialog parent, LicenceReqExecReplyImpl data )
	{
		ShowReqResultDialog instance = new ShowReqResultDialog( parent, data );
		instance.setVisible( true );
	}
}
