/*
 * Standalone test that switches Swing to the Metal look and feel with the Ocean theme, shows an
 * empty owner frame and an 800x600 dialog holding an image crop panel and a red button, and exits
 * the process once the dialog's setVisible returns.
 */
package com.zennenia.tc;

import com.zennenia.tc.adminui.SystemExitCode;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.ImageCropPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

public class DebugFuncTestDialog extends TCDialog {
	//-----------------------------
	//----- construction/destruction related
	//-----------------------------
	private DebugFuncTestDialog( JFrame xOwner ) {
		super( xOwner, "Test dialog" );
		setSize( 800, 600 );
		center();
		setResizable( true );
		setLayout( null );
		
		getContentPane().setBackground( Color.BLUE );
	
		Image xImage = DefaultPhotoIcons.getDefaultEmpPhotoIcon().getImage();
		ImageCropPanel	xImageCropPanel = new ImageCropPanel();
		add( xImageCropPanel );
		xImageCropPanel.setBounds( 50, 50, 600, 400 );
		xImageCropPanel.setImage( xImage );
		// Crop aspect ratio is 600 / 800 = 0.75.
		xImageCropPanel.setCropImageAspectRatio( 600.0 / 800.0 );
		
		JButton	xPanel;
		add( xPanel = new JButton("hello") );
		xPanel.setBounds( 10, 10, 700, 20 );
		xPanel.setBackground( Color.RED );
		xPanel.setCursor( new Cursor(Cursor.MOVE_CURSOR) );
		
		// A null cursor makes the dialog use its parent's cursor, while the button keeps its own
		// move cursor.
		setCursor( null );
	}

	//-----------------------------
	//----- implementation
	//-----------------------------
	static public void execute() {
		/* (1) --- configure GUI --- */
		try {
			// These calls come before any frame is created because the decoration setting applies
			// to windows made afterwards; any failure is ignored and the default look and feel
			// remains.
			UIManager.setLookAndFeel( "javax.swing.plaf.metal.MetalLookAndFeel" );
			MetalLookAndFeel.setCurrentTheme( new OceanTheme() );
			JFrame.setDefaultLookAndFeelDecorated( true );
			JDialog.setDefaultLookAndFeelDecorated( true );
		} catch ( Exception	xE ) {
		}
		
		/* (2) --- run test GUI --- */
		JFrame	xMainFrame = new JFrame();
		xMainFrame.setVisible( true );
		DebugFuncTestDialog	x = new DebugFuncTestDialog( xMainFrame );
		x.setVisible( true );
		
		System.exit( SystemExitCode.DEFAULT.getExitCode() );
	}
}
