/*
 * Demonstrates ProgressDialog: the task counts from 0 to 100, setting the progress and logging
 * each value, with a 100 ms pause per step. It stops early if cancelled. main runs it with no
 * owner.
 */
package com.zennenia.tc;

import com.zennenia.tc.adminui.SystemExitCode;

import javax.swing.JFrame;
import javax.swing.UIManager;

public class ProgressDialogSample extends ProgressDialog {
	public ProgressDialogSample( JFrame xOwnerFrame, String sTitle ) {
		super( xOwnerFrame, sTitle );
        setTextFieldVisible( true );
	}

	protected void progressProcess() {
		try {
			// With 101 steps, a full run takes about ten seconds; a cancel is noticed at the next
			// check, within one step.
			for ( int v=0; (v <= 100) && ! toBeTerminated(); v++ ) {				
				setProgressValue( v );
                addLogLine( Integer.toString(v) );
				Thread.currentThread().sleep( 100 );
			}			
		} catch ( Exception xE ) {
			// Any exception, such as an interrupted sleep, is printed and ends the program.
			System.out.println(xE);
			Common.exit( SystemExitCode.DEFAULT.getExitCode() );
		}
	}

	public static void main ( String argv[] ) {
		try {
			// If this look and feel cannot be set, the failure is ignored and the default look and
			// feel is used.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch ( Exception e ) {}

		ProgressDialogSample xObj = new ProgressDialogSample( null, "Contacting aliens...");
		xObj.start();		 
	}	
}
