/*
 * Shows a block of text in a fixed-size dialog, owned by a frame or by another dialog. The text is
 * read-only and word-wrapped, and buttons copy it to the system clipboard, write it to a .txt file
 * or close the dialog. The static execute methods build an instance and show it. Each constructor
 * passes the owner and title to the parent dialog class and then runs init, which places every
 * component by absolute bounds computed from the dialog's size.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.KeepPathFileChooser;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InfoTextDialog extends TCDialog {
    /**
     * Set once by init; both save handlers read their text from it.
     */
    JTextArea textArea;

    /**
     * The dialog is sized to 640x480 first because every bound below is computed from getWidth and
     * getHeight. For example, the scroll pane gets 620x390 at (5,5), and all three buttons sit at
     * y = 480 - 75 = 405.
     */
    protected void init( String sText ) {
        setSize( 640, 480 );
        center();

        // With no layout manager, components appear only where their setBounds calls put them.
        setLayout( null );

        textArea = new TextAreaWithContextMenu( sText );
        textArea.setEditable( false );
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);


        JScrollPane xTextScroll = new JScrollPane( textArea );
        add( xTextScroll );
        xTextScroll.setBounds( 5, 5, getWidth() - 20, getHeight() - 90 );


        JButton xSaveToBufferButton = new JButton( Common.getStr( "InfoTextDialog.saveToBuffer" ) );
        add( xSaveToBufferButton );
        xSaveToBufferButton.setBounds( 5, getHeight() - 75, 170, 20 );
        xSaveToBufferButton.addActionListener( new ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent xEvent) {
                onSaveToBufferClick();
            }
        });


        JButton xSaveToFileButton = new JButton( Common.getStr( "InfoTextDialog.saveToFile" ) );
        add( xSaveToFileButton );
        xSaveToFileButton.setBounds( 180, getHeight() - 75, 170, 20 );
        xSaveToFileButton.addActionListener( new ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent xEvent) {
                onSaveToFileClick();
            }
        });


        JButton xOkButton = new JButton( Common.getStr( "InfoTextDialog.ok" ) );
        add( xOkButton );
        // Right-aligned: x = 640 - 165 = 475, so the 150-wide button ends at 625, the same right
        // edge as the scroll pane (5 + 620).
        xOkButton.setBounds( getWidth() - 165, getHeight() - 75, 150, 20 );
        xOkButton.addActionListener( new ActionListener() {
            public void actionPerformed( java.awt.event.ActionEvent xEvent) {
                onOkClick();
            }
        });
    }

    protected InfoTextDialog( JDialog xOwner, String sTitle, String sText ) {
        super( xOwner, sTitle );
        init( sText );
    }

    protected InfoTextDialog( JFrame xOwner, String sTitle, String sText ) {
        super( xOwner, sTitle );
        init( sText );
    }


    /**
     * Returns once setVisible returns; for a modal dialog that happens only after the dialog has
     * been hidden or disposed.
     */
    public static void execute( JDialog xOwner, String sTitle, String sText ) {
        InfoTextDialog xInstance = new InfoTextDialog( xOwner, sTitle, sText );
        xInstance.setVisible(true);
    }

    public static void execute( JFrame xOwner, String sTitle, String sText ) {
        InfoTextDialog xInstance = new InfoTextDialog( xOwner, sTitle, sText );
        xInstance.setVisible(true);
    }

    /**
     * The whole text goes to the clipboard as a plain string. A null owner means nothing is told
     * when another program replaces the contents, and any failure is only logged.
     */
    protected void onSaveToBufferClick() {
        try {
            Clipboard xCb = Toolkit.getDefaultToolkit().getSystemClipboard();
            xCb.setContents( new StringSelection(textArea.getText()), null );
        } catch ( Exception xE ) {
            Common.logException( xE );
        }
    }

    /**
     * Cancelling or closing the chooser returns without writing anything. The chooser is created
     * with a last-directory setting key, and the filter limits the listing to txt files.
     */
    protected void onSaveToFileClick() {
        ExtFileFilter xFilter = new ExtFileFilter( Common.getStr( "InfoTextDialog.ToFileFilter" ) );
        xFilter.addExtension( "txt" );

        KeepPathFileChooser xFileChooser = new KeepPathFileChooser("InfoTextDialog.saveToFile.LastDir");
        xFileChooser.setFileFilter( xFilter );

        int r = xFileChooser.showSaveDialog( this );
        if ( r != JFileChooser.APPROVE_OPTION )
            return;

        try {
            File xFile = xFileChooser.getSelectedFile();
            // Appends the extension unless the chosen file already has txt, so "notes" becomes
            // "notes.txt" and "notes.txt" stays as it is.
            if ( !"txt".equals( ExtFileFilter.getExtension( xFile ) ) )
                xFile = new File( xFile.toString() + ".txt" );

            // PrintStream(File) creates the file, or truncates an existing one, and writes with
            // the platform default charset.
            PrintStream xStream = new PrintStream( xFile );
            String s = textArea.getText();
            // Each LF becomes CRLF, and println then adds one more line separator after the last
            // line.
            xStream.println( s.replace("\n", "\r\n") );
            xStream.close();
        } catch ( Exception xE ) {
            // Any failure, such as a file that cannot be created, is shown in an error dialog
            // followed by the exception text.
            Common.error( this, Common.getStr( "InfoTextDialog.ToFileErrCreating" ) + " " + xE );
        }
    }

    protected void onOkClick() {
        dispose();
    }
}
