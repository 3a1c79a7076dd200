/*
 * Shows a dialog with a message while a caller-supplied Runnable runs on a background thread, then
 * closes it when that work ends. The caller sets the text and action, then calls execute or
 * executeWithBigStack. Those methods create the worker thread but do not start it. Making the
 * dialog visible fires the componentShown listener, which starts the thread. The thread's finally
 * block clears the field and disposes the dialog.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

// Used to freeze UI while working in background.

public class WaitDialog extends TCDialog
{
    private JLabel textLabel;
    private Runnable action = null;
    private Thread actionThread = null;
    private String text = null;

    public WaitDialog( JFrame ownerFrame ) 
    {
        super( ownerFrame, Common.getStr( "WaitDialog.Title" ) );
        initComponents();
    }
    
    public WaitDialog( JDialog ownerDialog ) 
    {
        super( ownerDialog, Common.getStr( "WaitDialog.Title" ) );
        initComponents();
    }
    
    public void initComponents()
    {
        // The size is set before centering so that center works from the final 600 by 100
        // dimensions.
        setSize( 600, 100 );
        center();
        
        textLabel = new JLabel();
        textLabel.setHorizontalAlignment( SwingConstants.CENTER );
        add( textLabel );
        
        addComponentListener( new ComponentAdapter() 
        {
            public void componentShown(ComponentEvent e) 
            {
                // Depends on execute or executeWithBigStack having assigned actionThread before
                // the dialog becomes visible.
                actionThread.start();
            }
        } );
        
        // By default, once dialog is opened, it is closed when 'x' is pressed.
        // Override this behavior.
        
        setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
    }
    
    public void setText( String text )
    {
       this.text = text;
    }
    
    public void setAction( Runnable action )
    {
        this.action = action;
    }
    
    /**
     * Does nothing without an action. The dialog closes when the action finishes.
     */
    public void execute()
    {
        if ( action == null )
            return;
        
        // A null text falls back to the localized default message, so the label is never left
        // blank by omission.
        textLabel.setText( text == null ? Common.getStr( "WaitDialog.DefaultText" ) : text );
        
        actionThread = new Thread( 
            new Runnable() 
            {
               public void run() 
               {
                   try
                   {
                       action.run();
                   }
                   finally
                   {
                       // The finally block runs even if the action throws, so the dialog is always
                       // disposed once the work stops.
                       actionThread = null;
                       dispose();
                   }
               }
            } );
        
        // The thread is started here, indirectly, through the componentShown listener rather than
        // by a direct start call.
        setVisible( true );
    }
    
    public void executeWithBigStack()
    {
        if ( action == null )
            return;
        
        textLabel.setText( text == null ? Common.getStr( "WaitDialog.DefaultText" ) : text );
        
        // Same flow as execute, but the thread gets its own group and name and requests a 4 * 1024
        // * 1024 = 4194304 byte stack; Java treats stack size as a hint.
        actionThread = new Thread( 
            new ThreadGroup( "ScApi" ),
            new Runnable() 
            {
               public void run() 
               {
                   try
                   {
                       action.run();
                   }
                   finally
                   {
                       actionThread = null;
                       dispose();
                   }
               }
            }, 
            "ScanifyThread", 
            4*1024*1024 ); // 4M
        
        setVisible( true );
    }
}
