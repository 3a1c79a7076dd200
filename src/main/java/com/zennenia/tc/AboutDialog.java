/*
 * Builds the About dialog with a fixed pixel layout: a 512x512 vendor picture, two version lines
 * from OEM strings and, when the server is connected and answers a partner info request, a
 * read-only partner text block below them. The dialog size is computed from the rows that were
 * added, and then the dialog is centered. execute creates the dialog and makes it visible.
 */
package com.zennenia.tc;

import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

public class AboutDialog extends TCDialog {
	//-----------------------------
	//----- construction/destruction related
	//-----------------------------
	public AboutDialog( JFrame xOwner ) {
		super( xOwner, Common.getStr("About.Title") );
		// With absolute positioning every component is placed by setBounds, so these coordinates
		// and the final setSize must stay in step.
		setLayout( null );
		
		JLabel xPictureLabel = new JLabel( Common.getVendorSqIcon512x512() );
		xPictureLabel.setBounds( 20, 5, 512, 512 );
		add( xPictureLabel );
		
		JLabel xText1 = new JLabel( Common.getOEMString("Version.Line0") );
		// The version lines sit under the picture: y = 512 + 20 = 532 for the first and 547 for
		// the second.
		xText1.setBounds( 20, 512+20, 500, 20 );
		add( xText1 );
		
		JLabel xText2 = new JLabel( Common.getOEMString("Version.Line1") );
		xText2.setBounds( 20, 512+20+15, 500, 20 );
		add( xText2 );

		/* request partner info (if supported) */
		String szPartnerInfo = "";
		// With no connection, a null reply within the 1000 ms timeout, or any exception,
		// szPartnerInfo stays empty and the partner block below is skipped.
		if ( Server.get().isConnected() ) {	//?support of partner info
			/* request info from server */
			try {
				Message xMessage = new Message();
				xMessage.putRequestHeader( 155 );	// partner info request
				//=========================
				xMessage = ServerRequestor.request( xMessage, /*timeout*/1000 );
				if ( xMessage != null )
					szPartnerInfo = xMessage.extractStr();
			} catch ( Exception xE ) {
			}
		}
		
		int	w = 562;
		int	h = 617;
		if ( szPartnerInfo.length() > 0 ) {
			JLabel	xLabel1 = new JLabel( Common.getStr("About.PartnerInfo") );
			xLabel1.setBounds( xText2.getX(),
							   xText2.getY()+xText2.getHeight(),
							   xText2.getWidth(),
							   xText2.getHeight() );
			add( xLabel1 );
			
			JTextArea xLabel2 = new TextAreaWithContextMenu();
			xLabel2.setBorder( new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor() ) );
			xLabel2.setBounds( xLabel1.getX(),
							   xLabel1.getY()+xLabel1.getHeight(),
							   512,
							   40 );
			xLabel2.setBackground( getBackground() );
			xLabel2.setEditable( false );
			xLabel2.setLineWrap( true );
			xLabel2.setText( szPartnerInfo );
			add( xLabel2 );
			// Room for the text area: the partner label lands at y 567 and the 40 px area at 587,
			// so the height grows from 617 to 667.
			h = h + 50;
		}
		
		setSize( w, h );
		center();
	}
	
	//-----------------------------
	//----- implementation
	//-----------------------------
	static public void execute( JFrame xOwner ) {
		AboutDialog	xInstance = new AboutDialog( xOwner );
		xInstance.setVisible( true );
	}
}
